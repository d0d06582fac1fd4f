/*
 * Declares one callback for each kind of comment change; each passes the comment and, where there
 * is one, the new value, while markedRead and commentDeleted pass only the comment.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;

/**
 * Told of changes to a comment.
 */
public interface ICommentListener
{
	void textChanged(IComment comment, String newText);

	void markedRead(IComment comment);

	void editabilityChanged(IComment comment, boolean isEditable);

	void publishStateChanged(IComment comment, PublishState publishState);

	void whyNotAllowedToRedactChanged(IComment comment, String whyNotAllowedToRedact);

	void commentDeleted(IComment comment);
}
