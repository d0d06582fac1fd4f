/*
 * No-op implementation of every comment callback, from text and read changes to publish state and
 * deletion. Unlike ConversationAdapter it has no init helper, so a subscriber reads a comment's
 * current state itself.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

/**
 * A comment listener that ignores everything; subclasses handle what they need.
 */
public class CommentAdapter implements ICommentListener
{
	@Override
	public void textChanged(IComment comment, String newText)
	{
	}

	@Override
	public void markedRead(IComment comment)
	{
	}

	@Override
	public void editabilityChanged(IComment comment, boolean isEditable)
	{
	}

	@Override
	public void publishStateChanged(IComment comment, PublishState publishState)
	{
	}

	@Override
	public void whyNotAllowedToRedactChanged(IComment comment, String whyNotAllowedToRedact)
	{
	}

	@Override
	public void commentDeleted(IComment comment)
	{
	}
}
