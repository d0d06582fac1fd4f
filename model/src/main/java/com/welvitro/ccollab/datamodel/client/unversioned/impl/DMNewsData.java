/*
 * Wraps the list of news items for its own RPC reply, in the same list shape the dashboard payload
 * carries.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import com.welvitro.ccollab.datamodel.client.unversioned.INewsData;

/**
 * The news items of the dashboard: each has its values (such as title and link) by name.
 */
public class DMNewsData implements INewsData, Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<HashMap<String, String>> newsItems;

	/** For GWT-RPC. */
	protected DMNewsData()
	{
	}

	public DMNewsData(ArrayList<HashMap<String, String>> newsItems)
	{
		this.newsItems = newsItems;
	}

	@Override
	public ArrayList<HashMap<String, String>> getNewsItems()
	{
		// Returns the stored list itself, so edits by the caller change this object.
		return newsItems;
	}
}
