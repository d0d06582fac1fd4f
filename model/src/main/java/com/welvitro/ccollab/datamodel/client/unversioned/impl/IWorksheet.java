/*
 * Pairs a worksheet's name with its grid of cells.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

/** A worksheet of a spreadsheet file: its name and its cells. */
public interface IWorksheet
{
	String getName();

	ICells getCells();
}
