/*
 * Keeps a conversation listener on every conversation a provider holds, including its overall
 * conversation. currentItems gives the starting set, and watch subscribes a provider listener that
 * forwards conversationsAdded and conversationsRemoved to the AllItems base, which attaches or
 * detaches the hook. The Runnable from watch unsubscribes that provider listener when the
 * conversation listener is removed.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;

/**
 * Puts listeners on all conversations of a review or file (its overall conversation included),
 * now and later.
 */
public class AllConversations extends AllItems<IConversation>
{
	private final IConversationProvider provider;

	AllConversations(IConversationProvider provider)
	{
		super(provider);
		this.provider = provider;
	}

	/** With {@code init}, the listener is told each conversation's state as it is attached. */
	public void addConversationListener(final IConversationListener listener, boolean init)
	{
		// The listener itself is the registration key, so adding it a second time for the same
		// provider does nothing.
		add(listener, new Hook<IConversation>()
		{
			@Override
			public void attach(IConversation conversation)
			{
				conversation.addConversationListener(listener);
			}

			@Override
			public void detach(IConversation conversation)
			{
				conversation.removeConversationListener(listener);
			}

			@Override
			public void init(IConversation conversation)
			{
				// Replays the conversation's current comments, defects, read flag, thread state
				// and acceptance reason into the listener.
				ConversationAdapter.init(conversation, listener);
			}
		}, init);
	}

	public void removeConversationListener(IConversationListener listener)
	{
		remove(listener);
	}

	@Override
	List<? extends IConversation> currentItems()
	{
		List<IConversation> conversations = new ArrayList<IConversation>();
		// The overall conversation comes first and is left out when the provider has none, so a
		// null item is never attached.
		if (provider.getOverallConversation() != null)
			conversations.add(provider.getOverallConversation());
		conversations.addAll(provider.getConversations());
		return conversations;
	}

	@Override
	Runnable watch(final Watcher<IConversation> watcher)
	{
		final IConversationProviderListener providerListener = new ConversationProviderAdapter()
		{
			@Override
			public void conversationsAdded(IConversationProvider conversationProvider,
					ArrayList<? extends IConversation> newConversations)
			{
				watcher.added(newConversations);
			}

			@Override
			public void conversationsRemoved(IConversationProvider conversationProvider,
					ArrayList<? extends IConversation> removedConversations)
			{
				watcher.removed(removedConversations);
			}
		};
		// One provider listener per registration; the Runnable below removes this same instance,
		// so other registrations keep theirs.
		provider.addConversationProviderListener(providerListener);
		return new Runnable()
		{
			@Override
			public void run()
			{
				provider.removeConversationProviderListener(providerListener);
			}
		};
	}
}
