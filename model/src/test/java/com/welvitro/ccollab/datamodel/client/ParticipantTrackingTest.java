/*
 * Tests ReviewParticipantHelper and ReviewSummaryAdapter against fake participants and summaries
 * built as dynamic proxies. Each fake keeps its state and listener list in plain fields, answers
 * the methods the helpers call by name, and fires the callbacks itself when a test changes a state
 * or adds or removes a participant. The tests then check which callbacks reached the helper or
 * listener, and that unregistering leaves no listener behind on any fake.
 */
package com.welvitro.ccollab.datamodel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewParticipantAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;

/**
 * The listener plumbing of the client model, driven through small in-memory review summaries.
 */
class ParticipantTrackingTest
{
	/** A participant whose state can change; it tells its listeners as the model would. */
	private static class Participant
	{
		final IUser user;
		AssignmentState state = AssignmentState.ACTIVE;
		final List<IReviewParticipantListener> listeners = new ArrayList<IReviewParticipantListener>();
		/**
		 * The proxy dispatches on the method name alone; equals and hashCode go by identity, so
		 * the set in Summary and list removal match only this very proxy, and every other method
		 * returns null.
		 */
		final IReviewParticipant model = (IReviewParticipant) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IReviewParticipant.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getUser": return Participant.this.user;
					case "getState": return state;
					case "addParticipantListener": return listeners.add((IReviewParticipantListener) args[0]);
					case "removeParticipantListener": return listeners.remove(args[0]);
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					default: return null;
					}
				});

		Participant(IUser user)
		{
			this.user = user;
		}

		void changeState(AssignmentState newState)
		{
			AssignmentState old = state;
			state = newState;
			// Listeners are called on a copy, so one that unregisters itself in stateChanged does
			// not disturb the loop; the old state is passed while the field already holds the new
			// one.
			for (IReviewParticipantListener listener : new ArrayList<IReviewParticipantListener>(listeners))
				listener.stateChanged(model, old);
		}
	}

	/** A review summary whose participants can be added and removed. */
	private static class Summary
	{
		final Set<IReviewParticipant> participants = new LinkedHashSet<IReviewParticipant>();
		final List<IReviewSummaryListener> listeners = new ArrayList<IReviewSummaryListener>();
		final IUnversionedReviewSummary model = (IUnversionedReviewSummary) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IUnversionedReviewSummary.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getParticipants": return participants;
					case "addReviewSummaryListener": return listeners.add((IReviewSummaryListener) args[0]);
					case "removeReviewSummaryListener": return listeners.remove(args[0]);
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					// Other methods answer false for a boolean result, a new empty list for a List
					// result and null otherwise, so helper code that asks the summary anything
					// else gets empty answers.
					default: return method.getReturnType() == boolean.class ? (Object) false
							: List.class.isAssignableFrom(method.getReturnType()) ? new ArrayList<Object>() : null;
					}
				});

		void add(Participant participant)
		{
			// The set is updated before listeners are told, so a listener reading getParticipants
			// already sees the new participant.
			participants.add(participant.model);
			for (IReviewSummaryListener listener : new ArrayList<IReviewSummaryListener>(listeners))
				listener.participantsAdded(model, new ArrayList<IReviewParticipant>(Arrays.asList(participant.model)));
		}

		void remove(Participant participant)
		{
			// Likewise the participant has left the set before participantsRemoved is sent.
			participants.remove(participant.model);
			for (IReviewSummaryListener listener : new ArrayList<IReviewSummaryListener>(listeners))
				listener.participantsRemoved(model, new ArrayList<IReviewParticipant>(Arrays.asList(participant.model)));
		}
	}

	private static IUser user(int id)
	{
		// Each call makes a new user, so the findParticipant checks below need a fresh user(1) to
		// match the one given to the participant earlier.
		return new DMUser(new DMUser.InitData(id, "User " + id));
	}

	@Test
	void helperFollowsTheStateOfTheUsersOwnParticipant()
	{
		Summary summary = new Summary();
		Participant other = new Participant(user(1));
		Participant self = new Participant(user(2));
		summary.add(other);
		final List<AssignmentState> states = new ArrayList<AssignmentState>();
		// The helper is built for user 2, so only that user's participant should drive its
		// stateChanged.
		ReviewParticipantHelper helper = new ReviewParticipantHelper(user(2))
		{
			@Override
			public void stateChanged(AssignmentState state)
			{
				states.add(state);
			}
		};
		summary.model.addReviewSummaryListener(helper);
		// User 2 is not a participant yet, so starting the helper must report nothing.
		ReviewSummaryAdapter.init(summary.model, helper);
		assertTrue(states.isEmpty());

		// Adding self reports its current ACTIVE state, other's change is ignored, self's change
		// reports WAITING_FOR_AUTHOR, removing self reports null, and self's later COMPLETED is no
		// longer seen: three entries in all.
		summary.add(self);
		other.changeState(AssignmentState.FINISHED);
		self.changeState(AssignmentState.WAITING_FOR_AUTHOR);
		summary.remove(self);
		self.changeState(AssignmentState.COMPLETED);
		assertEquals(Arrays.asList(AssignmentState.ACTIVE, AssignmentState.WAITING_FOR_AUTHOR, null), states);
		// The helper must have unregistered from the participant that was removed.
		assertTrue(self.listeners.isEmpty());
		assertSame(other.model, ReviewParticipantHelper.findParticipant(summary.model, user(1)));
		assertNull(ReviewParticipantHelper.findParticipant(summary.model, user(2)));
	}

	@Test
	void allParticipantsListenerReachesLaterParticipantsUntilRemovedThroughAnyHelper()
	{
		Summary summary = new Summary();
		Participant first = new Participant(user(1));
		Participant later = new Participant(user(2));
		summary.add(first);
		final List<IReviewParticipant> changed = new ArrayList<IReviewParticipant>();
		IReviewParticipantListener listener = new ReviewParticipantAdapter()
		{
			@Override
			public void stateChanged(IReviewParticipant participant, AssignmentState oldState)
			{
				changed.add(participant);
			}
		};
		// With true the listener is called at once for each participant already present, which is
		// why first is recorded with no state change.
		ReviewSummaryAdapter.allHelper(summary.model).allParticipants().addReviewParticipantListener(listener, true);
		assertEquals(Arrays.asList(first.model), changed);

		// The later participant gets the same call on being added, then its own change adds one
		// more entry: first, later, later.
		summary.add(later);
		later.changeState(AssignmentState.FINISHED);
		assertEquals(Arrays.asList(first.model, later.model, later.model), changed);

		// Removal goes through a second allHelper for the same summary, yet it must reach the
		// listener registered through the first one.
		ReviewSummaryAdapter.allHelper(summary.model).allParticipants().removeReviewParticipantListener(listener);
		first.changeState(AssignmentState.FINISHED);
		summary.add(new Participant(user(3)));
		// Neither first's change nor a newly added participant may reach the removed listener, so
		// the count stays 3.
		assertEquals(3, changed.size());
		assertTrue(first.listeners.isEmpty() && later.listeners.isEmpty());
		// No summary listener may remain once the only participant listener is removed.
		assertFalse(summary.listeners.iterator().hasNext());
	}
}
