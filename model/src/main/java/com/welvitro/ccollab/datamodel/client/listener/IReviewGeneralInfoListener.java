/*
 * Declares one callback for each general review setting or permission that can change, each
 * passing the general info object and the new value.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import java.util.Date;

import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

/**
 * Told of changes to the general information of a review.
 */
public interface IReviewGeneralInfoListener
{
	void titleChanged(IReviewGeneralInfo generalInfo, String title);

	void reviewAccessChanged(IReviewGeneralInfo generalInfo, ReviewAccess reviewAccess);

	void restrictUploadChanged(IReviewGeneralInfo generalInfo, boolean restrictUpload);

	/**
	 * The deadline date and its text form have separate callbacks, so a listener hears of each
	 * change on its own.
	 */
	void deadlineChanged(IReviewGeneralInfo generalInfo, Date deadline);

	void deadlineTextChanged(IReviewGeneralInfo generalInfo, String deadlineText);

	void completionDateChanged(IReviewGeneralInfo generalInfo, Date completionDate);

	void rejectReasonTextChanged(IReviewGeneralInfo generalInfo, String rejectReasonText);

	/**
	 * These two callbacks lack the Changed suffix but, like the rest, pass the new permission
	 * value.
	 */
	void isAllowedToAccessDetailedReportPage(IReviewGeneralInfo generalInfo, boolean isAllowedToAccessDetailedReportPage);

	void isAllowedToArchiveReviewInAnyPhase(IReviewGeneralInfo generalInfo, boolean isAllowedToArchiveReviewInAnyPhase);

	/**
	 * The whyNotAllowedTo callbacks each pass the new reason text for one action.
	 */
	void whyNotAllowedToModifyReviewChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify);

	void whyNotAllowedToModifyGeneralInfoChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify);

	void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify);

	void whyNotAllowedToModifyChecklistChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify);

	/**
	 * A second checklist reason beside the plain one; each comes through its own callback.
	 */
	void whyNotAllowedToModifyChecklistIgnoreCompletedChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify);

	void whyNotAllowedToAddReviewPoolParticipantChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToAddReviewPoolParticipant);

	void whyNotAllowedToArchiveChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToArchive);

	/**
	 * Cancel and un-cancel have separate reasons, each with its own callback.
	 */
	void whyNotAllowedToCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToCancel);

	void whyNotAllowedToUnCancelChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToUnCancel);

	void whyNotAllowedToRejectChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReject);

	void whyNotAllowedToReopenChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToReopen);
}
