/*
 * Groups the comparison rows the diff viewer offers for a file with their column headers and the
 * row shown first, and defines equality over all three parts.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;

/**
 * The ways of comparing the versions of a file that the diff viewer offers, with the one it starts
 * with. Equal when all parts are equal.
 */
public class DMFileChangeInformation implements IFileChangeInformation, Serializable
{
	private static final long serialVersionUID = 1L;

	private DMFileChangeData defaultChangedData;
	private ArrayList<String> columns;
	private ArrayList<IFileChangeData> fileChangeDataList;

	/** For GWT-RPC. */
	protected DMFileChangeInformation()
	{
	}

	public DMFileChangeInformation(DMFileChangeData defaultChangedData, ArrayList<String> columns,
			ArrayList<IFileChangeData> fileChangeDataList)
	{
		this.defaultChangedData = defaultChangedData;
		this.columns = columns;
		this.fileChangeDataList = fileChangeDataList;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DMFileChangeInformation))
			return false;
		DMFileChangeInformation other = (DMFileChangeInformation) obj;
		// Each part is compared with Updates.same, the same comparison the merge methods use to
		// decide whether a value changed.
		return Updates.same(defaultChangedData, other.defaultChangedData) && Updates.same(columns, other.columns)
				&& Updates.same(fileChangeDataList, other.fileChangeDataList);
	}

	@Override
	public int hashCode()
	{
		// Hashes only the row list, which equals also compares. A null list gives 0, so two
		// objects with null lists but different defaults share a hash; that is allowed, because
		// only equal objects must hash alike.
		return fileChangeDataList == null ? 0 : fileChangeDataList.hashCode();
	}

	@Override
	public DMFileChangeData getDefaultChangedData()
	{
		return defaultChangedData;
	}

	@Override
	public ArrayList<String> getColumns()
	{
		return columns;
	}

	@Override
	public ArrayList<IFileChangeData> getFileChangeDataList()
	{
		return fileChangeDataList;
	}
}
