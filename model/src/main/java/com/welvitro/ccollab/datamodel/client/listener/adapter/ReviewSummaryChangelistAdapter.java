/*
 * Gives a changelist listener with empty handlers to subclass, and a static init that replays the
 * changelist's name, description, date, ids, authors, files and changes to a new listener, each as
 * a change or addition.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;

/**
 * A changelist listener that ignores everything; subclasses handle what they need.
 */
public class ReviewSummaryChangelistAdapter implements IReviewSummaryChangelistListener
{
	/** Tells the listener of the changelist as it is now. */
	public static void init(IReviewSummaryChangelist changelist, IReviewSummaryChangelistListener listener)
	{
		// Each collection goes to its handler exactly as the getter returns it, with no copy made
		// here, so a handler should not change it.
		listener.nameChanged(changelist, changelist.getName());
		listener.descriptionChanged(changelist, changelist.getDescription());
		listener.dateChanged(changelist, changelist.getDate());
		listener.idsChanged(changelist, changelist.getIds());
		listener.authorsAdded(changelist, changelist.getAuthors());
		listener.filesAdded(changelist, changelist.getFiles());
		listener.changelistChanged(changelist, changelist.getChanges());
	}

	@Override
	public void nameChanged(IReviewSummaryChangelist changelist, String name)
	{
	}

	@Override
	public void descriptionChanged(IReviewSummaryChangelist changelist, String description)
	{
	}

	@Override
	public void dateChanged(IReviewSummaryChangelist changelist, Date date)
	{
	}

	@Override
	public void idsChanged(IReviewSummaryChangelist changelist, Set<Integer> ids)
	{
	}

	@Override
	public void authorsAdded(IReviewSummaryChangelist changelist, ArrayList<String> addedAuthors)
	{
	}

	/**
	 * authorsDeleted is never sent by init, which reports only additions and current values.
	 */
	@Override
	public void authorsDeleted(IReviewSummaryChangelist changelist, ArrayList<String> deletedAuthors)
	{
	}

	@Override
	public void filesAdded(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> addedFiles)
	{
	}

	@Override
	public void changelistChanged(IReviewSummaryChangelist changelist, List<? extends IReviewSummaryChange> changes)
	{
	}
}
