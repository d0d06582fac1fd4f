/*
 * Extends the shared user model with login, email and guid, adding no behaviour beyond their
 * getters.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.unversioned.ISelfUser;

/**
 * The logged-in user.
 */
public class DMSelfUser extends DMUser implements ISelfUser
{
	private static final long serialVersionUID = 1L;

	private String login;
	private String email;
	private String guid;

	/** For GWT-RPC. */
	protected DMSelfUser()
	{
	}

	public DMSelfUser(InitData data, String login, String email, String guid)
	{
		// The superclass builds the common user fields from data before the three extra fields are
		// set.
		super(data);
		this.login = login;
		this.email = email;
		this.guid = guid;
	}

	@Override
	public String getLogin()
	{
		return login;
	}

	@Override
	public String getEmail()
	{
		return email;
	}

	@Override
	public String getGuid()
	{
		return guid;
	}
}
