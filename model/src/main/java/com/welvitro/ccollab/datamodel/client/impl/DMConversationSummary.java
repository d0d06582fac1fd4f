/*
 * Carries one conversation's summary values, set once by the constructor, for transfer through
 * GWT-RPC and reading by the getters. It has no setters and derives nothing, so every value is
 * exactly what its builder passed in.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.HashMap;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.UserThreadState;

/**
 * A conversation as a row of the review summary's file list shows it: where it is, the state the
 * user and each participant gave it, and whether it has a comment by the user or unread entries.
 */
public class DMConversationSummary implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int firstEntryId;
	private ILocator locator;
	private ILocator originLocator;
	private int originVersionId;
	private boolean userComment;
	private boolean unread;
	private UserThreadState state;
	private HashMap<Integer, UserThreadState> states;

	/** For GWT-RPC. */
	protected DMConversationSummary()
	{
	}

	/**
	 * Stores every argument as given. The map of states is kept by reference, not copied, so later
	 * changes the caller makes to it show through getStates.
	 */
	public DMConversationSummary(int firstEntryId, ILocator locator, ILocator originLocator, int originVersionId, boolean userComment,
			boolean unread, UserThreadState state, HashMap<Integer, UserThreadState> states)
	{
		this.firstEntryId = firstEntryId;
		this.locator = locator;
		this.originLocator = originLocator;
		this.originVersionId = originVersionId;
		this.userComment = userComment;
		this.unread = unread;
		this.state = state;
		this.states = states;
	}

	public int getFirstEntryId()
	{
		return firstEntryId;
	}

	/** Where it is in the latest version of the file. */
	public ILocator getLocator()
	{
		return locator;
	}

	/** Where it was started, in the version it was started in. */
	public ILocator getOriginLocator()
	{
		return originLocator;
	}

	public int getOriginVersionId()
	{
		return originVersionId;
	}

	/** Whether the user wrote one of its comments. */
	public boolean containsUserComment()
	{
		return userComment;
	}

	public boolean isUnread()
	{
		return unread;
	}

	/** The state the user gave it. */
	public UserThreadState getState()
	{
		return state;
	}

	/** The state each participant gave it, by user id. */
	public HashMap<Integer, UserThreadState> getStates()
	{
		// Returns the stored map itself, so a caller that changes it changes this summary too.
		return states;
	}
}
