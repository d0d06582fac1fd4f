/*
 * Holds one comment of a conversation: its text, type, author and creation time, the current
 * user's read, outdated and editable flags, its publish state and the reason it cannot be
 * redacted. merge compares the comment with a newer copy and queues one IUpdate per changed value;
 * when run, each update stores the new value and tells the listeners. outdated is copied at once
 * and announced to no one. DMConversation calls deleted when a merge drops the comment.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

/**
 * A comment of a conversation. Merging a newer copy ({@link #merge}) tells the listeners of each
 * change.
 */
public class DMComment implements IComment, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String text;
	private CommentType type;
	private DMContributor creator;
	private Date creationDate;
	private boolean read;
	private boolean outdated;
	private boolean editable;
	private PublishState publishState;
	private String whyNotAllowedToRedact;

	/**
	 * Not serialized, so it is null after deserialization; listeners() creates it on first use.
	 */
	private transient List<ICommentListener> listeners;

	/** For GWT-RPC. */
	protected DMComment()
	{
	}

	public DMComment(int id, String text, CommentType type, DMContributor creator, Date creationDate, boolean read,
			boolean outdated, boolean editable, PublishState publishState, String whyNotAllowedToRedact)
	{
		this.id = id;
		this.text = text;
		this.type = type;
		this.creator = creator;
		this.creationDate = creationDate;
		this.read = read;
		this.outdated = outdated;
		this.editable = editable;
		this.publishState = publishState;
		this.whyNotAllowedToRedact = whyNotAllowedToRedact;
	}

	/** Adds the updates that turn this comment into the newer copy. */
	public void merge(final DMComment newer, List<IUpdate> updates)
	{
		// The comparison is made now, but the value is stored only when the caller runs the
		// update, so until then getText still returns the old text.
		if (!Updates.same(text, newer.text))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					text = newer.text;
					for (ICommentListener listener : listeners())
						listener.textChanged(DMComment.this, text);
				}
			});
		// Only a change from false to true is applied: a comment that is already read stays read
		// even when the newer copy says it is unread.
		if (!read && newer.read)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					read = true;
					for (ICommentListener listener : listeners())
						listener.markedRead(DMComment.this);
				}
			});
		if (editable != newer.editable)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					editable = newer.editable;
					for (ICommentListener listener : listeners())
						listener.editabilityChanged(DMComment.this, editable);
				}
			});
		if (!Updates.same(publishState, newer.publishState))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					publishState = newer.publishState;
					for (ICommentListener listener : listeners())
						listener.publishStateChanged(DMComment.this, publishState);
				}
			});
		if (!Updates.same(whyNotAllowedToRedact, newer.whyNotAllowedToRedact))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToRedact = newer.whyNotAllowedToRedact;
					for (ICommentListener listener : listeners())
						listener.whyNotAllowedToRedactChanged(DMComment.this, whyNotAllowedToRedact);
				}
			});
		// Copied at once, with no update and no listener call, so a change in outdated is visible
		// immediately but no listener is told of it.
		outdated = newer.outdated;
	}

	/** Tells the listeners that the comment is gone. */
	void deleted()
	{
		// Called by DMConversation when a merge drops this comment from the conversation.
		for (ICommentListener listener : listeners())
			listener.commentDeleted(this);
	}

	private List<ICommentListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<ICommentListener>();
		// Returns a copy, so listeners may add or remove listeners while being notified without
		// breaking the loop.
		return new ArrayList<ICommentListener>(listeners);
	}

	@Override
	public void addCommentListener(ICommentListener listener)
	{
		// Called only to create the list while it is null; the copy it returns is thrown away.
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeCommentListener(ICommentListener listener)
	{
		if (listeners != null)
			listeners.remove(listener);
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public CommentType getType()
	{
		return type;
	}

	@Override
	public DMContributor getCreator()
	{
		return creator;
	}

	@Override
	public Date getCreationDate()
	{
		return creationDate;
	}

	@Override
	public boolean isRead()
	{
		return read;
	}

	@Override
	public boolean isOutdated()
	{
		return outdated;
	}

	@Override
	public boolean isEditable()
	{
		return editable;
	}

	@Override
	public PublishState getPublishState()
	{
		return publishState;
	}

	@Override
	public String getWhyNotAllowedToRedact()
	{
		return whyNotAllowedToRedact;
	}
}
