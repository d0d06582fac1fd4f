/*
 * Declares callbacks for conversations being added to or removed from a provider, and for changes
 * to its reasons against creating comments, creating defects and marking read. The list callbacks
 * pass only the affected conversations, as ArrayLists of any IConversation subtype.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;

/**
 * Told of changes to the conversations of a review or file.
 */
public interface IConversationProviderListener
{
	void conversationsAdded(IConversationProvider conversationProvider, ArrayList<? extends IConversation> newConversations);

	void conversationsRemoved(IConversationProvider conversationProvider, ArrayList<? extends IConversation> removedConversations);

	void whyNotAllowedToCreateCommentChanged(IConversationProvider conversationProvider, String whyNotAllowedToCreateComment);

	void whyNotAllowedToCreateDefectChanged(IConversationProvider conversationProvider, String whyNotAllowedToCreateDefect);

	void whyNotAllowedToMarkReadChanged(IConversationProvider conversationProvider, String whyNotAllowedToMarkRead);
}
