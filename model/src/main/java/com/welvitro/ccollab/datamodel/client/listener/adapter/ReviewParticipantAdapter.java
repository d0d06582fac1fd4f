/*
 * Gives a participant listener with empty handlers to subclass, and a static init for new
 * listeners. Unlike the other adapters' init, these handlers receive the old value, not the new
 * one, so init passes null (and false for requiredToSign) as if every property had just changed
 * from nothing, and a handler reads the current value from the participant itself.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;

/**
 * A participant listener that ignores everything; subclasses handle what they need.
 */
public class ReviewParticipantAdapter implements IReviewParticipantListener
{
	/**
	 * Tells the listener of the participant's current state, as changes from nothing: each method
	 * gets null (or false) as the old value.
	 */
	public static void init(IReviewParticipant participant, IReviewParticipantListener listener)
	{
		// First of eleven calls, always in this order.
		listener.userChanged(participant, null);
		listener.roleChanged(participant, null);
		listener.stateChanged(participant, null);
		listener.signatureStatusChanged(participant, null);
		// A primitive boolean has no null, so init passes false; a handler comparing old with new
		// sees no change when the participant's current value is also false.
		listener.requiredToSignChanged(participant, false);
		listener.whyNotAllowedToAccessReviewChanged(participant, null);
		listener.whyNotAllowedToChangeRoleChanged(participant, null);
		listener.whyNotAllowedToPokeChanged(participant, null);
		listener.whyNotAllowedToRemoveChanged(participant, null);
		listener.whyNotAllowedToTakeChanged(participant, null);
		listener.whyNotAllowedToCreateJiraTicketChanged(participant, null);
	}

	/**
	 * Every handler here must cope with a null old value, since init always passes one.
	 */
	@Override
	public void userChanged(IReviewParticipant participant, IContributor oldUser)
	{
	}

	@Override
	public void roleChanged(IReviewParticipant participant, IRole oldRole)
	{
	}

	@Override
	public void stateChanged(IReviewParticipant participant, AssignmentState oldState)
	{
	}

	@Override
	public void signatureStatusChanged(IReviewParticipant participant, SignatureStatus oldSignatureStatus)
	{
	}

	@Override
	public void requiredToSignChanged(IReviewParticipant participant, boolean oldRequiredToSign)
	{
	}

	@Override
	public void whyNotAllowedToAccessReviewChanged(IReviewParticipant participant, String oldWhyNotAllowedToAccess)
	{
	}

	@Override
	public void whyNotAllowedToChangeRoleChanged(IReviewParticipant participant, String oldWhyNotAllowedToChangeRole)
	{
	}

	@Override
	public void whyNotAllowedToPokeChanged(IReviewParticipant participant, String oldWhyNotAllowedToPoke)
	{
	}

	@Override
	public void whyNotAllowedToRemoveChanged(IReviewParticipant participant, String oldWhyNotAllowedToRemove)
	{
	}

	@Override
	public void whyNotAllowedToTakeChanged(IReviewParticipant participant, String oldWhyNotAllowedToTake)
	{
	}

	@Override
	public void whyNotAllowedToCreateJiraTicketChanged(IReviewParticipant participant,
			String oldWhyNotAllowedToCreateJiraTicket)
	{
	}
}
