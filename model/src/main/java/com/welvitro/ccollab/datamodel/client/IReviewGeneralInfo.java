/*
 * Read-only view of a review's general settings and permissions, linked back to its
 * IReviewSummary, with custom field values through ICustomFieldTarget. Besides title, template,
 * group, access rule, creator, dates and reject reason, it answers for each action why the current
 * user may not perform it. Listeners registered here follow changes.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Date;

import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;

/**
 * The general information of a review: title, template, access, deadline, and what the current
 * user may change.
 */
public interface IReviewGeneralInfo extends ICustomFieldTarget
{
	IReviewSummary getReviewSummary();

	String getTitle();

	IReviewTemplate getTemplate();

	/** The same as getTemplate(). */
	IReviewTemplate getReviewTemplate();

	/** The group the review belongs to, or null. */
	IGroup getGroup();

	ReviewAccess getReviewAccess();

	IUser getCreator();

	Date getCreationDate();

	/**
	 * Refusals come back as text reasons, one method per action, instead of yes/no flags: the
	 * review as a whole, its general info, participants and checklist, then archiving, cancelling,
	 * uncancelling, rejecting and reopening below.
	 */
	String getWhyNotAllowedToModifyReview();

	String getWhyNotAllowedToModifyGeneralInfo();

	String getWhyNotAllowedToModifyParticipants();

	String getWhyNotAllowedToModifyChecklist();

	/** Like getWhyNotAllowedToModifyChecklist(), but ignoring that the review is completed. */
	String getWhyNotAllowedToModifyChecklistIgnoreCompleted();

	String getWhyNotAllowedToArchive();

	String getWhyNotAllowedToCancel();

	String getWhyNotAllowedToUnCancel();

	String getWhyNotAllowedToReject();

	String getWhyNotAllowedToReopen();

	/** True when only some participants may upload files to the review. */
	boolean isUploadRestricted();

	/**
	 * The deadline as a Date, for calculations; getDeadlineText gives the display form.
	 */
	Date getDeadline();

	/** The deadline as the review shows it (relative to now), or null. */
	String getDeadlineText();

	Date getCompletionDate();

	/** The reason given for rejecting the review, or null. */
	String getRejectReason();

	boolean isAllowedToAccessDetailedReportPage();

	/**
	 * Returns a boolean despite its get prefix, unlike the is-named flags around it, so callers
	 * must use this exact name.
	 */
	boolean getIsAllowedArchiveReviewInAnyPhase();

	String getWhyNotAllowedToAddReviewPoolParticipant();

	void addReviewGeneralInfoListener(IReviewGeneralInfoListener listener);

	void removeReviewGeneralInfoListener(IReviewGeneralInfoListener listener);
}
