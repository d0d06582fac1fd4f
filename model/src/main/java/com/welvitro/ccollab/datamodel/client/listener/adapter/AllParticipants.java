/*
 * Keeps participant listeners, or custom field listeners for one field, on every participant of a
 * review summary as participants join and leave. Both add methods hand a hook to AllItems, which
 * attaches it to the current participants and then to those reported by the summary listener set
 * up in watch. Participant listeners are keyed by the listener object and custom field listeners
 * by field and listener together, so each must be removed through its matching method with the
 * same objects.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;

/**
 * Puts listeners on all participants of a review, now and later.
 */
public class AllParticipants extends AllItems<IReviewParticipant>
{
	private final IReviewSummary reviewSummary;

	AllParticipants(IReviewSummary reviewSummary)
	{
		super(reviewSummary);
		this.reviewSummary = reviewSummary;
	}

	/** With {@code init}, the listener is told each participant's state as it is attached. */
	public void addReviewParticipantListener(final IReviewParticipantListener listener, boolean init)
	{
		add(listener, new Hook<IReviewParticipant>()
		{
			@Override
			public void attach(IReviewParticipant participant)
			{
				participant.addParticipantListener(listener);
			}

			@Override
			public void detach(IReviewParticipant participant)
			{
				participant.removeParticipantListener(listener);
			}

			@Override
			public void init(IReviewParticipant participant)
			{
				// Replays the participant's current state into the listener when init was asked
				// for.
				ReviewParticipantAdapter.init(participant, listener);
			}
		}, init);
	}

	public void removeReviewParticipantListener(IReviewParticipantListener listener)
	{
		remove(listener);
	}

	/** With {@code init}, the listener is told each participant's value of the field as it is attached. */
	public void addCustomFieldListener(final ICustomField field, final ICustomFieldListener listener, boolean init)
	{
		// The FieldListenerKey lets one listener watch several fields on the same summary, each as
		// its own registration with its own tracked participants.
		add(new FieldListenerKey(field, listener), new Hook<IReviewParticipant>()
		{
			@Override
			public void attach(IReviewParticipant participant)
			{
				participant.addCustomFieldListener(field, listener);
			}

			@Override
			public void detach(IReviewParticipant participant)
			{
				participant.removeCustomFieldListener(field, listener);
			}

			@Override
			public void init(IReviewParticipant participant)
			{
				// Reports the current value as a change, so the listener sees each participant's
				// value once as it is attached.
				listener.customFieldChanged(participant, field, participant.getCustomFieldValue(field));
			}
		}, init);
	}

	public void removeCustomFieldListener(ICustomField field, ICustomFieldListener listener)
	{
		remove(new FieldListenerKey(field, listener));
	}

	@Override
	List<? extends IReviewParticipant> currentItems()
	{
		// A copy of the summary's participants; add copies it again into the list it tracks, so
		// the summary's own collection is never kept.
		return new ArrayList<IReviewParticipant>(reviewSummary.getParticipants());
	}

	@Override
	Runnable watch(final Watcher<IReviewParticipant> watcher)
	{
		// Only the participant callbacks are overridden, and each forwards its list unchanged to
		// the watcher.
		final IReviewSummaryListener summaryListener = new ReviewSummaryAdapter()
		{
			@Override
			public void participantsAdded(IReviewSummary source, ArrayList<? extends IReviewParticipant> addedParticipants)
			{
				watcher.added(addedParticipants);
			}

			@Override
			public void participantsRemoved(IReviewSummary source,
					ArrayList<? extends IReviewParticipant> removedParticipants)
			{
				watcher.removed(removedParticipants);
			}
		};
		// One summary listener per registration; the Runnable below removes this same instance.
		reviewSummary.addReviewSummaryListener(summaryListener);
		return new Runnable()
		{
			@Override
			public void run()
			{
				reviewSummary.removeReviewSummaryListener(summaryListener);
			}
		};
	}
}
