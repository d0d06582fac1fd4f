/*
 * Describes one comment of a conversation, its kind, author, state and permissions, with listeners
 * for changes.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Date;

import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

/**
 * A comment in a conversation.
 */
public interface IComment
{
	int getId();

	String getText();

	/**
	 * The kind, which decides whether the comment is shown, counted or treated as user chat.
	 */
	CommentType getType();

	IContributor getCreator();

	Date getCreationDate();

	boolean isRead();

	/** True when the comment was made on an older version of the file. */
	boolean isOutdated();

	boolean isEditable();

	PublishState getPublishState();

	String getWhyNotAllowedToRedact();

	void addCommentListener(ICommentListener listener);

	void removeCommentListener(ICommentListener listener);
}
