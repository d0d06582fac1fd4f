package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.impl.DMContributor;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedContributor;

/**
 * Someone who takes part in a review, with the e-mail address that invitations go to.
 */
public class DMUnversionedContributor extends DMContributor implements IUnversionedContributor
{
	private static final long serialVersionUID = 1L;

	private String email;

	/** For GWT-RPC. */
	protected DMUnversionedContributor()
	{
	}

	public DMUnversionedContributor(int id, String displayName, String initials, String email)
	{
		super(id, displayName, initials);
		this.email = email;
	}

	@Override
	public String getEmail()
	{
		return email;
	}
}
