/*
 * No-op listener for a conversation provider's conversation list and its three permission reasons,
 * with a static init that replays the provider's present state. AllConversations subclasses it to
 * turn conversationsAdded and conversationsRemoved into item tracking.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;

/**
 * A listener to the conversations of a review or file that ignores everything; subclasses handle
 * what they need.
 */
public class ConversationProviderAdapter implements IConversationProviderListener
{
	/** Tells the listener of the provider's conversations and permissions as they are now. */
	public static void init(IConversationProvider provider, IConversationProviderListener listener)
	{
		// The conversations are copied into a new ArrayList, so the listener gets its own list;
		// the overall conversation is not included, unlike in AllConversations.currentItems.
		listener.conversationsAdded(provider, new ArrayList<IConversation>(provider.getConversations()));
		// Each permission reason is then passed as the provider reports it now, as if it had just
		// changed.
		listener.whyNotAllowedToCreateCommentChanged(provider, provider.getWhyNotAllowedToCreateComment());
		listener.whyNotAllowedToCreateDefectChanged(provider, provider.getWhyNotAllowedToCreateDefect());
		listener.whyNotAllowedToMarkReadChanged(provider, provider.getWhyNotAllowedToMarkRead());
	}

	@Override
	public void conversationsAdded(IConversationProvider conversationProvider,
			ArrayList<? extends IConversation> newConversations)
	{
	}

	@Override
	public void conversationsRemoved(IConversationProvider conversationProvider,
			ArrayList<? extends IConversation> removedConversations)
	{
	}

	@Override
	public void whyNotAllowedToCreateCommentChanged(IConversationProvider conversationProvider,
			String whyNotAllowedToCreateComment)
	{
	}

	@Override
	public void whyNotAllowedToCreateDefectChanged(IConversationProvider conversationProvider,
			String whyNotAllowedToCreateDefect)
	{
	}

	@Override
	public void whyNotAllowedToMarkReadChanged(IConversationProvider conversationProvider, String whyNotAllowedToMarkRead)
	{
	}
}
