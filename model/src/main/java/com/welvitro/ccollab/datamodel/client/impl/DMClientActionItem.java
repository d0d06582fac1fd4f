/*
 * Carries one row of the dashboard's list of action items. It holds the review id, the item type,
 * ready-made texts for the columns, the phase, three dates, custom field values keyed by string,
 * and what the user uploaded from their own computer. The constructors build it whole and the
 * class has only getters. initAfterDeserialize replaces a null custom field map or a null upload
 * list with an empty one, so readers need not test for null.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;

/**
 * An action item on the dashboard, with the texts of its columns.
 */
public class DMClientActionItem implements IUnversionedActionItem, InitAfterDeserialize, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed here and for authorCurrentUser, so these may be null; the constructors store them
	 * unchanged.
	 */
	private Integer reviewId;
	private ActionItemType type;
	private Boolean authorCurrentUser;
	private String relativeUrl;
	private String reviewText;
	private String nextActionText;
	private String authorText;
	private String roleText;
	private String groupTitle;
	private Phase phase;
	private Date creationDate;
	private Date lastActivityDate;
	private Date deadline;
	/**
	 * May be null until initAfterDeserialize runs, because the constructors store whatever map
	 * they are given.
	 */
	private HashMap<String, String> customFieldMap;
	private ArrayList<DMClientScmMaterials> clientScmMaterials;

	/** For GWT-RPC. */
	protected DMClientActionItem()
	{
	}

	public DMClientActionItem(Integer reviewId, ActionItemType type, Boolean authorCurrentUser, String relativeUrl, String reviewText,
			String nextActionText, String authorText, String roleText, String groupTitle, Phase phase,
			Date creationDate, Date lastActivityDate, Date deadline, HashMap<String, String> customFieldMap)
	{
		// Delegates with a new empty list, so items built without uploads never hold a null list.
		this(reviewId, type, authorCurrentUser, relativeUrl, reviewText, nextActionText, authorText, roleText, groupTitle, phase,
				creationDate, lastActivityDate, deadline, customFieldMap, new ArrayList<DMClientScmMaterials>());
	}

	/**
	 * @param clientScmMaterials what the user uploaded to the review from their own computer, for
	 *        the desktop clients
	 */
	public DMClientActionItem(Integer reviewId, ActionItemType type, Boolean authorCurrentUser, String relativeUrl, String reviewText,
			String nextActionText, String authorText, String roleText, String groupTitle, Phase phase,
			Date creationDate, Date lastActivityDate, Date deadline, HashMap<String, String> customFieldMap,
			ArrayList<DMClientScmMaterials> clientScmMaterials)
	{
		// Stored as given, even when null; only initAfterDeserialize replaces a null list.
		this.clientScmMaterials = clientScmMaterials;
		this.reviewId = reviewId;
		this.type = type;
		this.authorCurrentUser = authorCurrentUser;
		this.relativeUrl = relativeUrl;
		this.reviewText = reviewText;
		this.nextActionText = nextActionText;
		this.authorText = authorText;
		this.roleText = roleText;
		this.groupTitle = groupTitle;
		this.phase = phase;
		this.creationDate = creationDate;
		this.lastActivityDate = lastActivityDate;
		this.deadline = deadline;
		this.customFieldMap = customFieldMap;
	}

	/** A missing custom field map or list of client materials becomes an empty one, so that its columns read as empty. */
	@Override
	public void initAfterDeserialize()
	{
		// Only null values are replaced; an existing map or list is kept as it is.
		if (customFieldMap == null)
			customFieldMap = new HashMap<String, String>();
		if (clientScmMaterials == null)
			clientScmMaterials = new ArrayList<DMClientScmMaterials>();
	}

	/** What the user uploaded to the review from their own computer (empty when nothing). */
	public ArrayList<DMClientScmMaterials> getClientScmMaterials()
	{
		// Returns the stored list itself, not a copy.
		return clientScmMaterials;
	}

	@Override
	public Integer getReviewId()
	{
		return reviewId;
	}

	@Override
	public ActionItemType getType()
	{
		return type;
	}

	@Override
	public Boolean isAuthorCurrentUser()
	{
		return authorCurrentUser;
	}

	@Override
	public String getRelativeUrl()
	{
		return relativeUrl;
	}

	@Override
	public String getReviewText()
	{
		return reviewText;
	}

	@Override
	public String getNextActionText()
	{
		return nextActionText;
	}

	@Override
	public String getAuthorText()
	{
		return authorText;
	}

	@Override
	public String getRoleText()
	{
		return roleText;
	}

	@Override
	public String getGroupTitle()
	{
		return groupTitle;
	}

	@Override
	public Phase getPhase()
	{
		return phase;
	}

	@Override
	public Date getCreationDate()
	{
		return creationDate;
	}

	@Override
	public Date getLastActivityDate()
	{
		return lastActivityDate;
	}

	@Override
	public Date getDeadline()
	{
		return deadline;
	}

	@Override
	public HashMap<String, String> getCustomFieldMap()
	{
		return customFieldMap;
	}
}
