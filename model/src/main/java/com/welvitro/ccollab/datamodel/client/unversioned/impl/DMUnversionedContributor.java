package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.impl.DMContributor;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedContributor;

/**
 * Someone who takes part in a review, with the e-mail address that invitations go to.
 */
public class DMUnversionedContributor extends DMContributor implements IUnversionedContributor, Serializable
{
	private static final long serialVersionUID = 1L;

	private String email;

	/** For GWT-RPC. */
	protected DMUnversionedContributor()
	{
	}

	public DMUnversionedContributor(String email)
	{
		this.email = email;
	}

	public DMUnversionedContributor(int id, String displayName, String initials, String email)
	{
		super(id, displayName, initials);
		this.email = email;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMUnversionedContributor newer, List<IUpdate> updates)
	{
		super.merge(newer, updates);
		email = newer.email;
	}

	@Override
	public String getEmail()
	{
		return email;
	}
}
