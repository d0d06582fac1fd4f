/*
 * Holds a remote system's numeric id, title and type, set once in the constructor and only read
 * afterwards. DMRemoteSystemItem and DMExternalIssueInfo refer to it.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;

import com.welvitro.ccollab.datamodel.client.IRemoteSystem;

/**
 * A remote system that the server is connected to.
 */
public class DMRemoteSystem implements IRemoteSystem, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String type;

	/** For GWT-RPC. */
	protected DMRemoteSystem()
	{
	}

	public DMRemoteSystem(int id, String title, String type)
	{
		this.id = id;
		this.title = title;
		this.type = type;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getType()
	{
		return type;
	}
}
