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

	/** For GWT-RPC. */
	protected DMTemplateChecklist()
	{
	}

	public DMTemplateChecklist(int id, String title)
	{
		this.id = id;
		this.title = title;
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
}
