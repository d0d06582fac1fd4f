/*
 * Gives a listener to a review's general information with empty handlers to subclass, and a static
 * init that brings a new listener up to date. init reads every getter of the general info and
 * feeds each value to the matching handler, twenty calls in all, so the listener sets up its view
 * with the same handlers that later serve real changes. A subclass overrides only the handlers it
 * needs and inherits the rest as no-ops.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.Date;

import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;

/**
 * A listener to the general information of a review that ignores everything; subclasses handle
 * what they need.
 */
public class ReviewGeneralInfoAdapter implements IReviewGeneralInfoListener
{
	/** Tells the listener of the general information as it is now. */
	public static void init(IReviewGeneralInfo generalInfo, IReviewGeneralInfoListener listener)
	{
		// The calls run in this fixed order, so a handler that reads other fields of generalInfo
		// sees current values there even for events it has not yet been sent.
		listener.titleChanged(generalInfo, generalInfo.getTitle());
		listener.reviewAccessChanged(generalInfo, generalInfo.getReviewAccess());
		// isUploadRestricted feeds restrictUploadChanged; the getter and handler names differ, so
		// keep the pair matched when renaming either.
		listener.restrictUploadChanged(generalInfo, generalInfo.isUploadRestricted());
		// The deadline arrives twice, as a Date and as display text, in separate events; a handler
		// that shows one cannot assume the other has arrived yet.
		listener.deadlineChanged(generalInfo, generalInfo.getDeadline());
		listener.deadlineTextChanged(generalInfo, generalInfo.getDeadlineText());
		listener.completionDateChanged(generalInfo, generalInfo.getCompletionDate());
		listener.rejectReasonTextChanged(generalInfo, generalInfo.getRejectReason());
		// These two permission events use handler names without the Changed suffix, and the second
		// is fed from getIsAllowedArchiveReviewInAnyPhase, but they still pass the current value
		// like the rest.
		listener.isAllowedToAccessDetailedReportPage(generalInfo, generalInfo.isAllowedToAccessDetailedReportPage());
		listener.isAllowedToArchiveReviewInAnyPhase(generalInfo, generalInfo.getIsAllowedArchiveReviewInAnyPhase());
		// The remaining ten events each carry a why-not reason string for one action on the
		// review, from modifying it to reopening it.
		listener.whyNotAllowedToModifyReviewChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyReview());
		listener.whyNotAllowedToModifyGeneralInfoChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyGeneralInfo());
		listener.whyNotAllowedToModifyParticipantsChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyParticipants());
		listener.whyNotAllowedToModifyChecklistChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyChecklist());
		listener.whyNotAllowedToModifyChecklistIgnoreCompletedChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyChecklistIgnoreCompleted());
		listener.whyNotAllowedToAddReviewPoolParticipantChanged(generalInfo, generalInfo.getWhyNotAllowedToAddReviewPoolParticipant());
		listener.whyNotAllowedToArchiveChanged(generalInfo, generalInfo.getWhyNotAllowedToArchive());
		listener.whyNotAllowedToCancelChanged(generalInfo, generalInfo.getWhyNotAllowedToCancel());
		listener.whyNotAllowedToUnCancelChanged(generalInfo, generalInfo.getWhyNotAllowedToUnCancel());
		listener.whyNotAllowedToRejectChanged(generalInfo, generalInfo.getWhyNotAllowedToReject());
		listener.whyNotAllowedToReopenChanged(generalInfo, generalInfo.getWhyNotAllowedToReopen());
	}

	/**
	 * Adding a method to the listener interface needs a matching empty override here and a call in
	 * init, or new listeners miss its starting value.
	 */
	@Override
	public void titleChanged(IReviewGeneralInfo generalInfo, String title)
	{
	}

	@Override
	public void reviewAccessChanged(IReviewGeneralInfo generalInfo, ReviewAccess reviewAccess)
	{
	}

	@Override
	public void restrictUploadChanged(IReviewGeneralInfo generalInfo, boolean restrictUpload)
	{
	}

	@Override
	public void deadlineChanged(IReviewGeneralInfo generalInfo, Date deadline)
	{
	}

	@Override
	public void deadlineTextChanged(IReviewGeneralInfo generalInfo, String deadlineText)
	{
	}

	@Override
	public void completionDateChanged(IReviewGeneralInfo generalInfo, Date completionDate)
	{
	}

	@Override
	public void rejectReasonTextChanged(IReviewGeneralInfo generalInfo, String rejectReasonText)
	{
	}

	@Override
	public void isAllowedToAccessDetailedReportPage(IReviewGeneralInfo generalInfo, boolean isAllowedToAccessDetailedReportPage)
	{
	}

	@Override
	public void isAllowedToArchiveReviewInAnyPhase(IReviewGeneralInfo generalInfo, boolean isAllowedToArchiveReviewInAnyPhase)
	{
	}

	@Override
	public void whyNotAllowedToModifyReviewChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify)
	{
	}

	@Override
	public void whyNotAllowedToModifyGeneralInfoChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify)
	{
	}

	@Override
	public void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify)
	{
	}

	@Override
	public void whyNotAllowedToModifyChecklistChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify)
	{
	}

	@Override
	public void whyNotAllowedToModifyChecklistIgnoreCompletedChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify)
	{
	}

	@Override
	public void whyNotAllowedToAddReviewPoolParticipantChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToAddReviewPoolParticipant)
	{
	}

	@Override
	public void whyNotAllowedToArchiveChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToArchive)
	{
	}

	@Override
	public void whyNotAllowedToCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToCancel)
	{
	}

	@Override
	public void whyNotAllowedToUnCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToUnCancel)
	{
	}

	@Override
	public void whyNotAllowedToRejectChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReject)
	{
	}

	@Override
	public void whyNotAllowedToReopenChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReopen)
	{
	}
}
