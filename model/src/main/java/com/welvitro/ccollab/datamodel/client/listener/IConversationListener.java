/*
 * Declares callbacks for comments and defects being added to or deleted from a conversation, and
 * for changes to its read state, thread state and reason against accepting. The list callbacks
 * pass only the items that changed, not the whole list.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.UserThreadState;

/**
 * Told of changes to a conversation.
 */
public interface IConversationListener
{
	void commentsAdded(IConversation conversation, ArrayList<? extends IComment> newComments);

	void defectsAdded(IConversation conversation, ArrayList<? extends IDefect> newDefects);

	void defectsDeleted(IConversation conversation, ArrayList<? extends IDefect> deletedDefects);

	void isReadChanged(IConversation conversation, boolean isRead);

	void userThreadStateChanged(IConversation conversation, UserThreadState userThreadState);

	void whyNotAllowedToAcceptChanged(IConversation conversation, String whyNotAllowedToAccept);
}
