/*
 * Gives the sheet names of both versions as ordered lists, and the sheets added or deleted between
 * them as sets.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * How the sheets of two versions of a workbook differ.
 */
public interface IWorkbookDiff extends Serializable
{
	List<String> getBeforeSheets();

	List<String> getAfterSheets();

	Set<String> getAddedSheets();

	Set<String> getDeletedSheets();
}
