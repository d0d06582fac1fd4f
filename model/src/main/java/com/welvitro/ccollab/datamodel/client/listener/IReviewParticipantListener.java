/*
 * Declares one callback for each participant property that can change: user, role, assignment
 * state, signature status, whether the participant must sign, and the reasons against accessing
 * the review, changing role, poking, removing, taking and the remaining action.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;

/**
 * Told of changes to a participant of a review; the methods get the old value.
 */
public interface IReviewParticipantListener
{
	/**
	 * The previous user is typed as IContributor, the broader type that DMUser.equals also
	 * compares against.
	 */
	void userChanged(IReviewParticipant participant, IContributor oldUser);

	void roleChanged(IReviewParticipant participant, IRole oldRole);

	void stateChanged(IReviewParticipant participant, AssignmentState oldState);

	void signatureStatusChanged(IReviewParticipant participant, SignatureStatus oldSignatureStatus);

	void requiredToSignChanged(IReviewParticipant participant, boolean oldRequiredToSign);

	void whyNotAllowedToAccessReviewChanged(IReviewParticipant participant, String oldWhyNotAllowedToAccess);

	void whyNotAllowedToChangeRoleChanged(IReviewParticipant participant, String oldWhyNotAllowedToChangeRole);

	void whyNotAllowedToPokeChanged(IReviewParticipant participant, String oldWhyNotAllowedToPoke);

	void whyNotAllowedToRemoveChanged(IReviewParticipant participant, String oldWhyNotAllowedToRemove);

	void whyNotAllowedToTakeChanged(IReviewParticipant participant, String oldWhyNotAllowedToTake);

	void whyNotAllowedToCreateJiraTicketChanged(IReviewParticipant participant, String oldWhyNotAllowedToCreateJiraTicket);
}
