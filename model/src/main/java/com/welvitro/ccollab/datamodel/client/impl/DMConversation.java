/*
 * Holds one conversation: its comments and defects, its place in each version of a file keyed by
 * version id, where it was started, and the current user's read flag and thread state. merge
 * reconciles it with a newer copy. The comment and defect lists go to Updates.mergeList with
 * callbacks that key entries by id, merge a matched pair and react to added and removed entries.
 * Changes to the read flag, the thread state and the reason acceptance is not allowed become
 * queued IUpdate objects, which notify listeners when run. The conversation id, the locators and
 * the remote system title are replaced at once, without notification.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;

/**
 * The comments and defects at one place of a file (or of the review), with where that place is in
 * each version of the file. Merging a newer copy ({@link #merge}) tells the listeners of new and
 * deleted comments and defects and of the changed state; the comments and defects that stay are
 * merged in turn.
 */
public class DMConversation implements IConversation, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * Boxed, so it may be null; merge replaces it at once from the newer copy.
	 */
	private Integer conversationId;
	/**
	 * A version with no entry here has no locator, and getNewCommentLocator then falls back to
	 * originLocator.
	 */
	private HashMap<Integer, ILocator> locators;
	private ILocator originLocator;
	private Integer originVersionId;
	private String originVersionContentMD5;
	private boolean read;
	private UserThreadState userThreadState;
	private ArrayList<DMComment> comments;
	private ArrayList<DMDefect> defects;
	private String remoteSystemTitle;
	private String whyNotAllowedToAccept;

	/**
	 * Transient, so it is null after deserialization until setConversationProvider links it again.
	 */
	private transient IConversationProvider conversationProvider;
	/**
	 * Not serialized; listeners() creates it on first use and hands out a copy, so a notification
	 * loop survives listeners that add or remove listeners.
	 */
	private transient List<IConversationListener> listeners;

	/** For GWT-RPC. */
	protected DMConversation()
	{
	}

	/**
	 * @param id the id of the conversation's first entry
	 * @param locators where the conversation is in each version, by version id
	 */
	public DMConversation(int id, Integer conversationId, HashMap<Integer, ILocator> locators, ILocator originLocator,
			Integer originVersionId, String originVersionContentMD5, boolean read, UserThreadState userThreadState,
			ArrayList<DMComment> comments, ArrayList<DMDefect> defects, String remoteSystemTitle,
			String whyNotAllowedToAccept)
	{
		this.id = id;
		this.conversationId = conversationId;
		this.locators = locators;
		this.originLocator = originLocator;
		this.originVersionId = originVersionId;
		this.originVersionContentMD5 = originVersionContentMD5;
		this.read = read;
		this.userThreadState = userThreadState;
		this.comments = comments;
		this.defects = defects;
		this.remoteSystemTitle = remoteSystemTitle;
		this.whyNotAllowedToAccept = whyNotAllowedToAccept;
	}

	/** Links the conversation to the review or file that holds it. */
	public void setConversationProvider(IConversationProvider conversationProvider)
	{
		this.conversationProvider = conversationProvider;
	}

	/** Adds the updates that turn this conversation into the newer copy. */
	public void merge(final DMConversation newer, List<IUpdate> updates)
	{
		// The Items callback tells mergeList how to key comments and how to merge a matched pair;
		// DMComment.merge queues into the same updates list. The ListChange callback receives the
		// added and the removed comments.
		Updates.mergeList(comments, newer.comments, new Updates.Items<DMComment>()
		{
			@Override
			public Object idOf(DMComment comment)
			{
				return comment.getId();
			}

			@Override
			public void merge(DMComment current, DMComment newerComment, List<IUpdate> commentUpdates)
			{
				current.merge(newerComment, commentUpdates);
			}
		}, updates, new Updates.ListChange<DMComment>()
		{
			@Override
			public void run(ArrayList<DMComment> added, ArrayList<DMComment> removed)
			{
				// Each removed comment tells its own listeners through deleted, before the
				// conversation's listeners hear of any additions.
				for (DMComment comment : removed)
					comment.deleted();
				// No listener call is made when nothing was added, so removals alone reach only
				// the comments' own listeners.
				if (!added.isEmpty())
					for (IConversationListener listener : listeners())
						listener.commentsAdded(DMConversation.this, added);
			}
		});
		// Defects are keyed and merged the same way, by getId and DMDefect.merge.
		Updates.mergeList(defects, newer.defects, new Updates.Items<DMDefect>()
		{
			@Override
			public Object idOf(DMDefect defect)
			{
				return defect.getId();
			}

			@Override
			public void merge(DMDefect current, DMDefect newerDefect, List<IUpdate> defectUpdates)
			{
				current.merge(newerDefect, defectUpdates);
			}
		}, updates, new Updates.ListChange<DMDefect>()
		{
			@Override
			public void run(ArrayList<DMDefect> added, ArrayList<DMDefect> removed)
			{
				// Unlike removed comments, removed defects are reported to the conversation's
				// listeners through defectsDeleted, and each listener hears of additions before
				// removals.
				for (IConversationListener listener : listeners())
				{
					if (!added.isEmpty())
						listener.defectsAdded(DMConversation.this, added);
					if (!removed.isEmpty())
						listener.defectsDeleted(DMConversation.this, removed);
				}
			}
		});
		// Both directions are applied here, unlike a comment's read flag, which only goes from
		// unread to read.
		if (read != newer.read)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					read = newer.read;
					for (IConversationListener listener : listeners())
						listener.isReadChanged(DMConversation.this, read);
				}
			});
		if (!Updates.same(userThreadState, newer.userThreadState))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					userThreadState = newer.userThreadState;
					for (IConversationListener listener : listeners())
						listener.userThreadStateChanged(DMConversation.this, userThreadState);
				}
			});
		if (!Updates.same(whyNotAllowedToAccept, newer.whyNotAllowedToAccept))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToAccept = newer.whyNotAllowedToAccept;
					for (IConversationListener listener : listeners())
						listener.whyNotAllowedToAcceptChanged(DMConversation.this, whyNotAllowedToAccept);
				}
			});
		// Replaced at once rather than queued, so getLocator answers from the newer locators even
		// before the queued updates run.
		conversationId = newer.conversationId;
		locators = newer.locators;
		remoteSystemTitle = newer.remoteSystemTitle;
	}

	private List<IConversationListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IConversationListener>();
		return new ArrayList<IConversationListener>(listeners);
	}

	@Override
	public void addConversationListener(IConversationListener listener)
	{
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeConversationListener(IConversationListener listener)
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
	public Integer getConversationId()
	{
		return conversationId;
	}

	@Override
	public ILocator getLocator(IVersion version)
	{
		// A null version gives null rather than an exception.
		return version == null ? null : getLocator(version.getId());
	}

	@Override
	public ILocator getLocator(int versionId)
	{
		// The int is boxed as the map key; a version with no entry gives null.
		return locators.get(versionId);
	}

	/** Where the conversation is, by version id. */
	@Override
	public HashMap<Integer, ILocator> getLocators()
	{
		return locators;
	}

	/** Its place in the version, or, when it has none there, the place where it was started. */
	@Override
	public ILocator getNewCommentLocator(IVersion version)
	{
		// For example, in a version where the conversation has no entry in locators, a new comment
		// is placed where the conversation was started.
		ILocator locator = getLocator(version);
		return locator != null ? locator : originLocator;
	}

	@Override
	public ILocator getOriginLocator()
	{
		return originLocator;
	}

	@Override
	public Integer getOriginVersionId()
	{
		return originVersionId;
	}

	/** The MD5 digest of the content of the version where the conversation was started. */
	public String getOriginVersionContentMD5()
	{
		return originVersionContentMD5;
	}

	@Override
	public boolean isRead()
	{
		return read;
	}

	@Override
	public UserThreadState getUserThreadState()
	{
		return userThreadState;
	}

	@Override
	public ArrayList<DMComment> getComments()
	{
		return comments;
	}

	@Override
	public ArrayList<DMDefect> getDefects()
	{
		return defects;
	}

	@Override
	public IConversationProvider getConversationProvider()
	{
		return conversationProvider;
	}

	@Override
	public String getRemoteSystemTitle()
	{
		return remoteSystemTitle;
	}

	@Override
	public String getWhyNotAllowedToAccept()
	{
		return whyNotAllowedToAccept;
	}
}
