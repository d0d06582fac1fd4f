/*
 * Root of a review's client-side model: from the review id it leads to general info, moving-on
 * state, participants, template and review checklists, and flags for open defects and a pending
 * commit. Summary listeners such as ReviewParticipantHelper are told when participants are added
 * or removed.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;

/**
 * The state of a review as its summary page shows it.
 */
public interface IReviewSummary
{
	int getReviewId();

	IReviewGeneralInfo getGeneralInfo();

	IReviewMovingOn getMovingOn();

	/** The participants, in the order the review lists them. */
	Set<? extends IReviewParticipant> getParticipants();

	List<? extends ITemplateChecklist> getTemplateChecklists();

	List<? extends IReviewChecklist> getReviewChecklists();

	boolean hasOpenDefects();

	/** True when the review is completed and its changes still have to be committed. */
	boolean isCommitTodo();

	void addReviewSummaryListener(IReviewSummaryListener listener);

	void removeReviewSummaryListener(IReviewSummaryListener listener);
}
