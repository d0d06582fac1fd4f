package com.welvitro.ccollab.datamodel.client.impl;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.IContributor;

/**
 * Someone who wrote a comment or a defect. Contributors are equal when their ids are equal.
 */
public class DMContributor implements IContributor
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String displayName;
	private String initials;

	/** For GWT-RPC. */
	protected DMContributor()
	{
	}

	public DMContributor(int id, String displayName, String initials)
	{
		this.id = id;
		this.displayName = displayName;
		this.initials = initials;
	}

	/** Takes the newer copy's name and initials; contributors have no listeners to tell. */
	public void merge(final DMContributor newer, List<IUpdate> updates)
	{
		displayName = newer.displayName;
		initials = newer.initials;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String getInitials()
	{
		return initials;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof IContributor && ((IContributor) obj).getId() == id;
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return displayName;
	}
}
