/*
 * Holds a review template as received. It keeps the id, name, description, active and default
 * flags, and the custom fields for reviews, participants and defects. It also keeps the roles,
 * automatic links, reasons for rejecting a review and three rule flags. It only stores what the
 * constructor gets and hands it back through getters.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.IReviewTemplate;

/**
 * A review template: its custom fields, roles and rules.
 */
public class DMReviewTemplate implements IReviewTemplate, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String description;
	private boolean active;
	/**
	 * Named defaultTemplate because default is a reserved word in Java; it is read through
	 * isDefault.
	 */
	private boolean defaultTemplate;
	private ArrayList<DMCustomField> reviewCustomFields;
	private ArrayList<DMCustomField> participantCustomFields;
	private ArrayList<DMCustomField> defectCustomFields;
	private ArrayList<DMRole> roles;
	private ArrayList<DMAutomaticLink> automaticLinks;
	/**
	 * Plain strings, kept in the order received.
	 */
	private ArrayList<String> reviewRejectReasons;
	private boolean remoteSystemLinksEnabled;
	private boolean commentsAfterDeadlineEnabled;
	private boolean commentsDuringReworkEnabled;

	/** For GWT-RPC. */
	protected DMReviewTemplate()
	{
	}

	/**
	 * Keeps every list as given, so the template and the caller share them, and the getters hand
	 * back those same lists.
	 */
	public DMReviewTemplate(int id, String name, String description, boolean active, boolean defaultTemplate,
			ArrayList<DMCustomField> reviewCustomFields, ArrayList<DMCustomField> participantCustomFields,
			ArrayList<DMCustomField> defectCustomFields, ArrayList<DMRole> roles,
			ArrayList<DMAutomaticLink> automaticLinks, ArrayList<String> reviewRejectReasons,
			boolean remoteSystemLinksEnabled, boolean commentsAfterDeadlineEnabled,
			boolean commentsDuringReworkEnabled)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.active = active;
		this.defaultTemplate = defaultTemplate;
		this.reviewCustomFields = reviewCustomFields;
		this.participantCustomFields = participantCustomFields;
		this.defectCustomFields = defectCustomFields;
		this.roles = roles;
		this.automaticLinks = automaticLinks;
		this.reviewRejectReasons = reviewRejectReasons;
		this.remoteSystemLinksEnabled = remoteSystemLinksEnabled;
		this.commentsAfterDeadlineEnabled = commentsAfterDeadlineEnabled;
		this.commentsDuringReworkEnabled = commentsDuringReworkEnabled;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public boolean isActive()
	{
		return active;
	}

	public boolean isDefault()
	{
		return defaultTemplate;
	}

	@Override
	public ArrayList<DMCustomField> getReviewCustomFields()
	{
		return reviewCustomFields;
	}

	@Override
	public ArrayList<DMCustomField> getParticipantCustomFields()
	{
		return participantCustomFields;
	}

	@Override
	public ArrayList<DMCustomField> getDefectCustomFields()
	{
		return defectCustomFields;
	}

	@Override
	/**
	 * The roles, all {@link DMRole}s. The list is raw so that it is both the interface's
	 * {@code List<IRole>} (for the client) and a {@code List<DMRole>} (for the server's JSON API).
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getRoles()
	{
		// Returns the list that was passed in. Assigning it to either List<IRole> or List<DMRole>
		// compiles with only an unchecked warning. Its elements are DMRole objects, which
		// implement IRole.
		return roles;
	}

	public ArrayList<DMAutomaticLink> getAutomaticLinks()
	{
		return automaticLinks;
	}

	@Override
	public ArrayList<String> getReviewRejectReasons()
	{
		return reviewRejectReasons;
	}

	@Override
	public boolean isRemoteSystemLinksEnabled()
	{
		return remoteSystemLinksEnabled;
	}

	public boolean isCommentsAfterDeadlineEnabled()
	{
		return commentsAfterDeadlineEnabled;
	}

	public boolean isCommentsDuringReworkEnabled()
	{
		return commentsDuringReworkEnabled;
	}
}
