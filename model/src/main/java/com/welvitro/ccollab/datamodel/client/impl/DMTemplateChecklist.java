/*
 * Holds a checklist that a review template offers as an id, a title and an enabled flag, all set
 * once by the constructor and only read afterwards; the protected no-argument constructor lets
 * serialization build an empty instance.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;

import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;

/**
 * A checklist that a review template offers.
 */
public class DMTemplateChecklist implements ITemplateChecklist, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private boolean enabled;

	/** For GWT-RPC. */
	protected DMTemplateChecklist()
	{
	}

	public DMTemplateChecklist(int id, String title, boolean enabled)
	{
		this.id = id;
		this.title = title;
		this.enabled = enabled;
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
	public boolean isEnabled()
	{
		return enabled;
	}
}
