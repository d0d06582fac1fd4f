/*
 * Gives listeners of a changelist's rendered rows an empty default for every callback, so a
 * subclass overrides only the ones it uses. The static init replays the changelist's current state
 * into any listener, so a new listener starts from the same state that later merge updates build
 * on.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelistListener;

/**
 * A listener to the rendered rows of a changelist that ignores everything; subclasses handle what
 * they need.
 */
public class DMUnversionedReviewSummaryChangelistAdapter implements IUnversionedReviewSummaryChangelistListener
{
	/** Tells the listener of the changelist's rendered table and rows as they are now. */
	public static void init(IUnversionedReviewSummaryChangelist changelist,
			IUnversionedReviewSummaryChangelistListener listener)
	{
		// Fires every callback except convoRowsChanged, in the order table, rows, overall rows,
		// annotations, count, flag, versions. It passes the changelist's whole current maps, so a
		// listener sees every row as added and every annotation as changed. Because these are the
		// changelist's own maps, a listener that alters them alters the changelist.
		listener.tableChanged(changelist, changelist.getTable());
		listener.convoRowsAdded(changelist, changelist.getConvoRows());
		listener.overallConvosAdded(changelist, changelist.getOverallConvoRows());
		listener.annotationsChanged(changelist, changelist.getAnnotations());
		listener.numConvosChanged(changelist, changelist.getNumConvos());
		listener.hiddenRevertedFilesChanged(changelist, changelist.getHiddenRevertedFiles());
		listener.versionsChanged(changelist, changelist.getPathToFileModifications());
	}

	/**
	 * Each callback does nothing, so a subclass gets no reaction to the callbacks it leaves alone.
	 */
	@Override
	public void tableChanged(IUnversionedReviewSummaryChangelist changelist, SafeHtml table)
	{
	}

	@Override
	public void convoRowsAdded(IUnversionedReviewSummaryChangelist changelist, LinkedHashMap<String, SafeHtml> newConvoRows)
	{
	}

	@Override
	public void convoRowsChanged(IUnversionedReviewSummaryChangelist changelist, Map<String, SafeHtml> changedConvoRows)
	{
	}

	@Override
	public void overallConvosAdded(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> newOverallConvoRows)
	{
	}

	@Override
	public void annotationsChanged(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> changedAnnotations)
	{
	}

	@Override
	public void numConvosChanged(IUnversionedReviewSummaryChangelist changelist, int numConvos)
	{
	}

	@Override
	public void hiddenRevertedFilesChanged(IUnversionedReviewSummaryChangelist changelist, Boolean hiddenRevertedFiles)
	{
	}

	@Override
	public void versionsChanged(IUnversionedReviewSummaryChangelist changelist,
			Map<String, FileModifications> pathToFileModifications)
	{
	}
}
