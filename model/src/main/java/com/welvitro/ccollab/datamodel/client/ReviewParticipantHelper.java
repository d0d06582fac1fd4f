/*
 * Subclasses override the four empty callbacks, and an instance is registered as a summary
 * listener. It tracks at most one participant through a private listener and sends the callbacks
 * again whenever that participant changes or is replaced. On attach, the order is state, role,
 * signature status, then signing duty.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewParticipantAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;

/**
 * Follows one user's participation in a review. Registered as a review summary listener, it finds
 * the user's participant among the participants the summary adds and removes, and tells of that
 * participant's state, role, signature status and signing duty through the methods that
 * subclasses override. When the user stops being a participant, those methods get null (or false).
 */
public class ReviewParticipantHelper extends ReviewSummaryAdapter
{
	private final IUser user;
	/**
	 * Null until a matching participant is added; while it is set, participantListener is
	 * registered on it.
	 */
	private IReviewParticipant participant;

	/**
	 * Forwards each event with the new value, not the old one. A role change also resends the
	 * signing duty, because that depends on the role.
	 */
	private final IReviewParticipantListener participantListener = new ReviewParticipantAdapter()
	{
		@Override
		public void stateChanged(IReviewParticipant source, AssignmentState oldState)
		{
			ReviewParticipantHelper.this.stateChanged(source.getState());
		}

		@Override
		public void roleChanged(IReviewParticipant source, IRole oldRole)
		{
			ReviewParticipantHelper.this.roleChanged(source.getRole());
			ReviewParticipantHelper.this.requiredToSignChanged(isRequiredToSign(source));
		}

		@Override
		public void signatureStatusChanged(IReviewParticipant source, SignatureStatus oldSignatureStatus)
		{
			ReviewParticipantHelper.this.signatureStatusChanged(source.getSignatureStatus());
		}

		@Override
		public void requiredToSignChanged(IReviewParticipant source, boolean oldRequiredToSign)
		{
			ReviewParticipantHelper.this.requiredToSignChanged(isRequiredToSign(source));
		}
	};

	public ReviewParticipantHelper(IUser user)
	{
		this.user = user;
	}

	/** The first participant of the review who is the user, or null. */
	public static IReviewParticipant findParticipant(IReviewSummary reviewSummary, IUser user)
	{
		// Matches by user id, so a pool assignment without a user never matches.
		for (IReviewParticipant candidate : reviewSummary.getParticipants())
			if (isUser(candidate, user))
				return candidate;
		return null;
	}

	@Override
	public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants)
	{
		// Ignores additions while a participant is tracked, so the same user in a second role is
		// not followed until the first is removed.
		if (participant != null)
			return;
		for (IReviewParticipant candidate : addedParticipants)
		{
			if (isUser(candidate, user))
			{
				participant = candidate;
				participant.addParticipantListener(participantListener);
				// Sends all four current values so a subclass starts from a full picture, as if
				// each had just changed.
				stateChanged(participant.getState());
				roleChanged(participant.getRole());
				signatureStatusChanged(participant.getSignatureStatus());
				requiredToSignChanged(isRequiredToSign(participant));
				return;
			}
		}
	}

	@Override
	public void participantsRemoved(IReviewSummary reviewSummary,
			ArrayList<? extends IReviewParticipant> removedParticipants)
	{
		// Removals of other participants are ignored.
		if (participant == null || !removedParticipants.contains(participant))
			return;
		// Detaches the listener before clearing the field, so no later event from the old
		// participant reaches the callbacks.
		participant.removeParticipantListener(participantListener);
		participant = null;
		// Subclasses first see null state, role and status, and false duty. If the rescan below
		// finds another participant for the user, fresh values follow at once.
		stateChanged(null);
		roleChanged(null);
		signatureStatusChanged(null);
		requiredToSignChanged(false);
		// The user may take part in another role as well.
		participantsAdded(reviewSummary, new ArrayList<IReviewParticipant>(reviewSummary.getParticipants()));
	}

	/** The state of the user's participation changed; null when the user is no participant. */
	public void stateChanged(AssignmentState state)
	{
	}

	/** The user's role changed; null when the user is no participant. */
	public void roleChanged(IRole role)
	{
	}

	/** The user's signature status changed; null when the user is no participant. */
	public void signatureStatusChanged(SignatureStatus status)
	{
	}

	/** Whether the user has to sign the review changed. */
	public void requiredToSignChanged(boolean isRequiredToSign)
	{
	}

	private static boolean isRequiredToSign(IReviewParticipant participant)
	{
		// A participant without a role is not required to sign.
		return participant.getRole() != null && participant.getRole().isRequiredToSign();
	}

	private static boolean isUser(IReviewParticipant participant, IUser user)
	{
		// Null on either side means no match, so a waiting pool assignment or a helper with no
		// user never matches.
		return participant.getUser() != null && user != null && participant.getUser().getId() == user.getId();
	}
}
