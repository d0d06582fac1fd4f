/*
 * Empty conversation listener plus static helpers around it. init replays a conversation's present
 * comments, defects, read flag, thread state and acceptance reason as if they had just changed,
 * and deInit reports the same defects as deleted. AllHelper builds AllDefects views whose watch
 * subscribes a ConversationAdapter subclass that forwards defect additions and deletions, so
 * defect listeners follow a conversation's defects over time.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;

/**
 * A conversation listener that ignores everything; subclasses handle what they need.
 */
public class ConversationAdapter implements IConversationListener
{
	/** Tells the listener of the conversation's comments, defects and state as they are now. */
	public static void init(IConversation conversation, IConversationListener listener)
	{
		// The order is comments, defects, read flag, thread state, acceptance reason, so a
		// listener that updates per call has the content before the flags.
		listener.commentsAdded(conversation, conversation.getComments());
		listener.defectsAdded(conversation, conversation.getDefects());
		listener.isReadChanged(conversation, conversation.isRead());
		listener.userThreadStateChanged(conversation, conversation.getUserThreadState());
		listener.whyNotAllowedToAcceptChanged(conversation, conversation.getWhyNotAllowedToAccept());
	}

	/** Undoes {@link #init}: tells the listener that the conversation's defects are gone. */
	public static void deInit(IConversation conversation, IConversationListener listener)
	{
		// Only defects are withdrawn; comments and flags are not reported again, so a listener
		// that kept comments from init must drop them itself.
		listener.defectsDeleted(conversation, conversation.getDefects());
	}

	/** An id for the conversation in the page, for tests and debugging. */
	public static String getDebugId(IConversation conversation)
	{
		// With an id of 42 the result is convo-42.
		return "convo-" + conversation.getId();
	}

	/** Puts listeners on all parts of the conversation. */
	public static AllHelper allHelper(IConversation conversation)
	{
		// A new helper on each call; registrations still match across helpers because AllItems
		// keys them by conversation and helper class.
		return new AllHelper(conversation);
	}

	/** The parts of a conversation that a listener can be put on. */
	public static class AllHelper
	{
		private final IConversation conversation;

		AllHelper(IConversation conversation)
		{
			this.conversation = conversation;
		}

		/** All defects of the conversation, now and later. */
		public AllDefects allDefects()
		{
			// Every allDefects() result is the same anonymous class over the same conversation, so
			// a defect listener added through one can be removed through another.
			return new AllDefects(conversation)
			{
				@Override
				List<? extends IDefect> currentItems()
				{
					return conversation.getDefects();
				}

				@Override
				Runnable watch(final Watcher<IDefect> watcher)
				{
					// A separate conversation listener per registration that reacts only to the
					// defect events.
					final IConversationListener defectsListener = new ConversationAdapter()
					{
						@Override
						public void defectsAdded(IConversation source, ArrayList<? extends IDefect> newDefects)
						{
							watcher.added(newDefects);
						}

						@Override
						public void defectsDeleted(IConversation source, ArrayList<? extends IDefect> deletedDefects)
						{
							watcher.removed(deletedDefects);
						}
					};
					conversation.addConversationListener(defectsListener);
					return new Runnable()
					{
						@Override
						public void run()
						{
							conversation.removeConversationListener(defectsListener);
						}
					};
				}
			};
		}
	}

	@Override
	public void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments)
	{
	}

	@Override
	public void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> newDefects)
	{
	}

	@Override
	public void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> deletedDefects)
	{
	}

	@Override
	public void isReadChanged(IConversation conversation, boolean isRead)
	{
	}

	@Override
	public void userThreadStateChanged(IConversation conversation, UserThreadState userThreadState)
	{
	}

	@Override
	public void whyNotAllowedToAcceptChanged(IConversation conversation, String whyNotAllowedToAccept)
	{
	}
}
