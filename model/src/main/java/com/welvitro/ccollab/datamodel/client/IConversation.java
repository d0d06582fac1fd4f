/*
 * Describes a conversation: its comments and defects, and where it sits in each file version, kept
 * by version id. The origin locator and origin version record where it began. The conversation is
 * reached through its provider and reports changes through listeners.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.ArrayList;
import java.util.HashMap;

import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;

/**
 * The comments and defects at one place of a file (or of the review as a whole).
 */
public interface IConversation
{
	/** The id of the conversation's first entry, by which the client names it. */
	int getId();

	/** The database id of the conversation, or null before it is stored. */
	Integer getConversationId();

	/** Where the conversation is in the given version, or null when it is not in that version. */
	ILocator getLocator(IVersion version);

	/** Where the conversation is in the version with the given id, or null when it is not in that version. */
	ILocator getLocator(int versionId);

	/** Where the conversation is, by version id. */
	HashMap<Integer, ILocator> getLocators();

	/** Where a new comment in the given version goes. */
	ILocator getNewCommentLocator(IVersion version);

	/** Where the conversation was started, in the version where it was started. */
	ILocator getOriginLocator();

	/**
	 * The id of the version where the conversation was started, matching getOriginLocator.
	 */
	Integer getOriginVersionId();

	boolean isRead();

	UserThreadState getUserThreadState();

	ArrayList<? extends IComment> getComments();

	ArrayList<? extends IDefect> getDefects();

	/**
	 * The review summary or file that holds this conversation.
	 */
	IConversationProvider getConversationProvider();

	/** The title of the remote system whose comments the conversation holds, or null. */
	String getRemoteSystemTitle();

	/**
	 * Why the current user may not accept the conversation.
	 */
	String getWhyNotAllowedToAccept();

	void addConversationListener(IConversationListener listener);

	void removeConversationListener(IConversationListener listener);
}
