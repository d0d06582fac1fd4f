/*
 * Gives a review summary listener with empty handlers to subclass, static init and deInit that
 * bring a listener up to date with a summary or take it back down, and AllHelper for an
 * unversioned summary. init reports the summary's collections as additions and its two flags as
 * changes; deInit reports the same collections as removals, so a listener can release what it
 * built. Only unversioned summaries expose materials and a defect log, so both methods check the
 * type first.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;

/**
 * A review summary listener that ignores everything; subclasses handle what they need.
 */
public class ReviewSummaryAdapter implements IReviewSummaryListener
{
	/**
	 * Tells the listener of the summary's participants and flags as they are now, and of its
	 * materials and defect log when the summary holds them (an unversioned summary does).
	 */
	public static void init(IReviewSummary reviewSummary, IReviewSummaryListener listener)
	{
		// Each collection is copied into a new ArrayList, so the handler gets a snapshot; changing
		// it does not touch the summary's own collection.
		listener.participantsAdded(reviewSummary, new ArrayList<IReviewParticipant>(reviewSummary.getParticipants()));
		// A summary that is not an IUnversionedReviewSummary gets no material or defect log events
		// at all, not even empty lists.
		if (reviewSummary instanceof IUnversionedReviewSummary)
		{
			IUnversionedReviewSummary unversioned = (IUnversionedReviewSummary) reviewSummary;
			listener.scmMaterialsAdded(reviewSummary, new ArrayList<IScmMaterials>(unversioned.getMaterials()));
			listener.defectLogAdded(reviewSummary, new ArrayList<IDefectLogEntry>(unversioned.getDefectLog()));
		}
		// Remote system item events are never sent by init; a listener learns of those items only
		// from later changes.
		listener.hasOpenDefectsChanged(reviewSummary, reviewSummary.hasOpenDefects());
		listener.isCommitTodoChanged(reviewSummary, reviewSummary.isCommitTodo());
	}

	/** Undoes {@link #init}: tells the listener that the participants (materials, defect log) are gone. */
	public static void deInit(IReviewSummary reviewSummary, IReviewSummaryListener listener)
	{
		// Removals go in the same order as init's additions; the two flags are left as they were,
		// with no event.
		listener.participantsRemoved(reviewSummary, new ArrayList<IReviewParticipant>(reviewSummary.getParticipants()));
		if (reviewSummary instanceof IUnversionedReviewSummary)
		{
			IUnversionedReviewSummary unversioned = (IUnversionedReviewSummary) reviewSummary;
			listener.scmMaterialsDeleted(reviewSummary, new ArrayList<IScmMaterials>(unversioned.getMaterials()));
			listener.defectLogDeleted(reviewSummary, new ArrayList<IDefectLogEntry>(unversioned.getDefectLog()));
		}
	}

	/** Puts listeners on all parts of the summary. */
	public static AllHelper allHelper(IUnversionedReviewSummary reviewSummary)
	{
		return new AllHelper(reviewSummary);
	}

	/** The parts of a review summary that a listener can be put on. */
	public static class AllHelper
	{
		/**
		 * Held so each method below builds its object from the same summary; like its factory
		 * method, the helper takes only unversioned summaries.
		 */
		private final IUnversionedReviewSummary reviewSummary;

		AllHelper(IUnversionedReviewSummary reviewSummary)
		{
			this.reviewSummary = reviewSummary;
		}

		/**
		 * Each call builds a new object; nothing is cached between calls.
		 */
		public AllParticipants allParticipants()
		{
			return new AllParticipants(reviewSummary);
		}

		public AllMaterials allMaterials()
		{
			return new AllMaterials(reviewSummary);
		}

		public AllConversations allConversations()
		{
			return new AllConversations(reviewSummary);
		}

		public AllDefectLogEntries allDefectLogEntries()
		{
			return new AllDefectLogEntries(reviewSummary);
		}

		public AllChecklistItems allChecklistItems()
		{
			return new AllChecklistItems(reviewSummary);
		}
	}

	@Override
	public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants)
	{
	}

	@Override
	public void participantsRemoved(IReviewSummary reviewSummary,
			ArrayList<? extends IReviewParticipant> removedParticipants)
	{
	}

	@Override
	public void scmMaterialsAdded(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> addedScmMaterials)
	{
	}

	@Override
	public void scmMaterialsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> removedScmMaterials)
	{
	}

	@Override
	public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedDefectLog)
	{
	}

	@Override
	public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedDefectLog)
	{
	}

	@Override
	public void remoteSystemItemsAdded(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> addedRemoteSystemItems)
	{
	}

	@Override
	public void remoteSystemItemsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> deletedRemoteSystemItems)
	{
	}

	@Override
	public void hasOpenDefectsChanged(IReviewSummary reviewSummary, boolean hasOpenDefects)
	{
	}

	@Override
	public void isCommitTodoChanged(IReviewSummary reviewSummary, boolean isCommitTodo)
	{
	}
}
