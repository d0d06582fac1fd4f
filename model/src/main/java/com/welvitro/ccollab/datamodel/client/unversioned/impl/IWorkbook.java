/*
 * Exposes a spreadsheet file as its worksheets, each read through IWorksheet and ICells.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

/**
 * A spreadsheet file as the server reads it to compare two versions of it or to print it: its
 * worksheets, in the order of the file.
 */
public interface IWorkbook
{
	Iterable<IWorksheet> getSheets();
}
