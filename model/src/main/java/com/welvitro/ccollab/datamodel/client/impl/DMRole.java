/*
 * Holds one role of a review template. It records the limits on how many participants of a review
 * may have the role, and whether the role marks authors and must sign. Two roles are equal when
 * their system names are equal.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;

import com.welvitro.ccollab.datamodel.client.IRole;

/**
 * A role that participants of a review can have. Roles are told apart by their system names.
 */
public class DMRole implements IRole, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String systemName;
	private String description;
	private int minimumRequiredInReview;
	private int maximumAllowedInReview;
	private boolean author;
	private boolean requiredToSign;

	/** For GWT-RPC. */
	protected DMRole()
	{
	}

	public DMRole(int id, String name, String systemName, String description, int minimumRequiredInReview,
			int maximumAllowedInReview, boolean author, boolean requiredToSign)
	{
		this.id = id;
		this.name = name;
		this.systemName = systemName;
		this.description = description;
		this.minimumRequiredInReview = minimumRequiredInReview;
		this.maximumAllowedInReview = maximumAllowedInReview;
		this.author = author;
		this.requiredToSign = requiredToSign;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality and hashCode use only systemName, so roles with the same system name but a
		// different id or name are equal and collide in a HashSet. systemName must be non-null:
		// hashCode then throws a NullPointerException, and so does equals when it is given a
		// DMRole.
		return obj instanceof DMRole && systemName.equals(((DMRole) obj).systemName);
	}

	@Override
	public int hashCode()
	{
		return systemName.hashCode();
	}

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
	public String getSystemName()
	{
		return systemName;
	}

	public String getDescription()
	{
		return description;
	}

	@Override
	public int getMinimumRequiredInReview()
	{
		return minimumRequiredInReview;
	}

	@Override
	public int getMaximumAllowedInReview()
	{
		return maximumAllowedInReview;
	}

	@Override
	public boolean isAuthor()
	{
		return author;
	}

	@Override
	public boolean isRequiredToSign()
	{
		return requiredToSign;
	}
}
