/*
 * Describes the ways a diff viewer can compare versions of a file: one default choice, the column
 * headings, and the full list of choices.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;
import java.util.List;

/**
 * The ways of comparing versions of a file that the diff viewer offers.
 */
public interface IFileChangeInformation extends Serializable
{
	IFileChangeData getDefaultChangedData();

	List<String> getColumns();

	List<IFileChangeData> getFileChangeDataList();
}
