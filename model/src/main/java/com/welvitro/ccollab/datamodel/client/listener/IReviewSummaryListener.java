/*
 * Callback interface for changes to a review summary: paired added and removed (or deleted) calls
 * for participants, version-control materials, defect log entries and remote system items, plus
 * two boolean flag changes. AllParticipants, AllMaterials and AllDefectLogEntries turn their pairs
 * into item tracking. A removed or deleted call must carry objects equal to ones sent earlier as
 * added, since only tracked items are detached.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;

/**
 * Told of changes to a review summary.
 */
public interface IReviewSummaryListener
{
	void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants);

	void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants);

	void scmMaterialsAdded(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> addedScmMaterials);

	void scmMaterialsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> removedScmMaterials);

	void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedDefectLog);

	void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedDefectLog);

	void remoteSystemItemsAdded(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> addedRemoteSystemItems);

	void remoteSystemItemsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> deletedRemoteSystemItems);

	/**
	 * Carries the flag's new value, not a toggle.
	 */
	void hasOpenDefectsChanged(IReviewSummary reviewSummary, boolean hasOpenDefects);

	void isCommitTodoChanged(IReviewSummary reviewSummary, boolean isCommitTodo);
}
