/*
 * Gives a review file listener with empty handlers to subclass, a static init that replays the
 * file's current versions, review path version ids and change information, and AllHelper, which
 * starts from one file and builds the objects for its versions or conversations.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;

/**
 * A review file listener that ignores everything; subclasses handle what they need.
 */
public class ReviewFileAdapter implements IReviewFileListener
{
	/** Tells the listener of the file's versions and change information as they are now. */
	public static void init(IReviewFile reviewFile, IReviewFileListener listener)
	{
		// The versions are copied into a new ArrayList, so the handler gets a snapshot it can
		// keep; the map on the next line is passed as returned, with no copy made here. Only the
		// added events are fired.
		listener.versionsAdded(reviewFile, new ArrayList<IVersion>(reviewFile.getVersions()));
		listener.reviewPathVersionIdsAdded(reviewFile, reviewFile.getReviewPathVersionIds());
		listener.fileChangeInformationChanged(reviewFile, reviewFile.getFileChangeInformation());
	}

	/** Puts listeners on all parts of the file. */
	public static AllHelper allHelper(IReviewFile reviewFile)
	{
		return new AllHelper(reviewFile);
	}

	/** The parts of a review file that a listener can be put on. */
	public static class AllHelper
	{
		private final IReviewFile reviewFile;

		AllHelper(IReviewFile reviewFile)
		{
			this.reviewFile = reviewFile;
		}

		/**
		 * Each call builds a new object; nothing is cached.
		 */
		public AllVersions allVersions()
		{
			return new AllVersions(reviewFile);
		}

		public AllConversations allConversations()
		{
			return new AllConversations(reviewFile);
		}
	}

	@Override
	public void versionsAdded(IReviewFile reviewFile, ArrayList<? extends IVersion> addedVersions)
	{
	}

	@Override
	public void versionsRemoved(IReviewFile reviewFile, ArrayList<? extends IVersion> removedVersions)
	{
	}

	@Override
	public void reviewPathVersionIdsAdded(IReviewFile reviewFile, Map<String, Integer> newReviewPathVersionIds)
	{
	}

	@Override
	public void reviewPathVersionIdsRemoved(IReviewFile reviewFile, Map<String, Integer> removedReviewPathVersionIds)
	{
	}

	@Override
	public void fileChangeInformationChanged(IReviewFile reviewFile, IFileChangeInformation fileChangeInformation)
	{
	}
}
