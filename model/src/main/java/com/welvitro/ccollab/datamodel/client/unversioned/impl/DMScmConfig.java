/*
 * Serializable description of one server-side version control configuration. It fits the system
 * globals' list of IScmConfig values.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;

import com.welvitro.ccollab.datamodel.client.unversioned.IScmConfig;

/**
 * A version control system configured on the server, from which users can upload changes.
 */
public class DMScmConfig implements IScmConfig, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Numeric id and display title of the configuration; the token is a separate string, returned
	 * as stored.
	 */
	private int scmConfigId;
	private String title;
	private String scmToken;

	/** For GWT-RPC. */
	protected DMScmConfig()
	{
	}

	public DMScmConfig(int scmConfigId, String title, String scmToken)
	{
		this.scmConfigId = scmConfigId;
		this.title = title;
		this.scmToken = scmToken;
	}

	@Override
	public int getScmConfigId()
	{
		return scmConfigId;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getScmToken()
	{
		return scmToken;
	}
}
