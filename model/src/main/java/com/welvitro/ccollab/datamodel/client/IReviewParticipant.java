/*
 * Read-only view of one assignment in a review: who holds it (a user, or a pool while it waits to
 * be taken), contact details, role, assignment state and signature status, and the owning summary.
 * Text reasons say why the current user may not act on the assignment; listeners follow changes,
 * and custom field values come through ICustomFieldTarget.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;

/**
 * A participant of a review: a user (or, until someone takes it, a review pool) in a role.
 */
public interface IReviewParticipant extends ICustomFieldTarget
{
	/** The user, or null while a pool assignment waits to be taken. */
	IUser getUser();

	/** The pool that the assignment came from, or null. */
	IGroup getPoolGroup();

	String getDisplayName();

	String getEmail();

	String getPhoneNumber();

	IRole getRole();

	AssignmentState getState();

	SignatureStatus getSignatureStatus();

	IReviewSummary getReviewSummary();

	/** The link to the ticket created for the participant in the issue tracker, or null. */
	String getJiraTicketLink();

	/**
	 * The only setter on this interface, so the ticket link is the one participant value a client
	 * writes directly.
	 */
	void setJiraTicketLink(String jiraTicketLink);

	String getWhyNotAllowedToAccess();

	String getWhyNotAllowedToChangeRole();

	String getWhyNotAllowedToPoke();

	String getWhyNotAllowedToRemove();

	String getWhyNotAllowedToTake();

	String getWhyNotAllowedToCreateJiraTicket();

	void addParticipantListener(IReviewParticipantListener listener);

	void removeParticipantListener(IReviewParticipantListener listener);
}
