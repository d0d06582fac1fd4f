/*
 * Carries the sheet names of a workbook before and after a change, as ordered lists, and the names
 * added and deleted, as sets. Nothing is checked or copied, and the whole value passes as one
 * serializable object.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import com.welvitro.ccollab.datamodel.client.unversioned.IWorkbookDiff;

/**
 * How the sheets of two versions of a workbook differ.
 */
public class DMWorkbookDiff implements IWorkbookDiff, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The before and after lists keep sheet order; the added and deleted sets hold each name at
	 * most once.
	 */
	private ArrayList<String> beforeSheets;
	private ArrayList<String> afterSheets;
	private HashSet<String> addedSheets;
	private HashSet<String> deletedSheets;

	/** For GWT-RPC. */
	protected DMWorkbookDiff()
	{
	}

	public DMWorkbookDiff(ArrayList<String> beforeSheets, ArrayList<String> afterSheets, HashSet<String> addedSheets,
			HashSet<String> deletedSheets)
	{
		this.beforeSheets = beforeSheets;
		this.afterSheets = afterSheets;
		this.addedSheets = addedSheets;
		this.deletedSheets = deletedSheets;
	}

	/**
	 * The getters return the stored collections, not copies, so changing them changes this diff.
	 */
	@Override
	public ArrayList<String> getBeforeSheets()
	{
		return beforeSheets;
	}

	@Override
	public ArrayList<String> getAfterSheets()
	{
		return afterSheets;
	}

	@Override
	public HashSet<String> getAddedSheets()
	{
		return addedSheets;
	}

	@Override
	public HashSet<String> getDeletedSheets()
	{
		return deletedSheets;
	}
}
