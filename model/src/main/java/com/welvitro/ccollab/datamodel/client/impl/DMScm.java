/*
 * Holds the display name and token of one version control system, stored as given and read back
 * unchanged. Nothing here compares or checks them.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;

/**
 * The version control system a file of a review comes from: the name shown for it and its token.
 */
public class DMScm implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String displayName;
	private String token;

	/** For GWT-RPC. */
	protected DMScm()
	{
	}

	public DMScm(String displayName, String token)
	{
		this.displayName = displayName;
		this.token = token;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getToken()
	{
		return token;
	}
}
