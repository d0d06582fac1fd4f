package com.welvitro.ccollab.datamodel.client.impl;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;

/**
 * A checklist that a review template offers.
 */
public class DMTemplateChecklist implements ITemplateChecklist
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

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMTemplateChecklist newer, List<IUpdate> updates)
	{
		id = newer.id;
		title = newer.title;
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
