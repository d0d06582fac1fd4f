/*
 * Carries everything the dashboard needs in one RPC payload, built once by the constructor and
 * only read afterwards. The link strings are stored as given and turned into SafeUri values only
 * when read. Every other getter returns the stored object itself, so changes made through it are
 * seen by later calls.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.welvitro.ccollab.datamodel.client.impl.DMClientActionItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;

/**
 * What the dashboard shows: the action items and their columns, the extra links, the news and the
 * fun fact.
 */
public class DMDashboardData implements IDashboardData, Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<String> userColumns;
	private ArrayList<String> customFieldColumns;
	private ArrayList<DMClientActionItem> actionItems;
	/**
	 * Insertion-ordered, so the links keep the order in which they were added.
	 */
	private LinkedHashMap<String, String> extraDashboardLinks;
	private String clientInstallerLink;
	/**
	 * One map per news item, holding its values by name.
	 */
	private ArrayList<HashMap<String, String>> newsItems;
	private String funFact;
	/**
	 * Travels alongside funFact; this class only stores and returns it.
	 */
	private String refreshMemento;

	/** For GWT-RPC. */
	protected DMDashboardData()
	{
	}

	public DMDashboardData(ArrayList<String> userColumns, ArrayList<String> customFieldColumns,
			ArrayList<DMClientActionItem> actionItems, LinkedHashMap<String, String> extraDashboardLinks,
			String clientInstallerLink, ArrayList<HashMap<String, String>> newsItems, String funFact,
			String refreshMemento)
	{
		this.userColumns = userColumns;
		this.customFieldColumns = customFieldColumns;
		this.actionItems = actionItems;
		this.extraDashboardLinks = extraDashboardLinks;
		this.clientInstallerLink = clientInstallerLink;
		this.newsItems = newsItems;
		this.funFact = funFact;
		this.refreshMemento = refreshMemento;
	}

	/** The extra links of the dashboard by title; links that are not safe URLs become "#". */
	@Override
	public LinkedHashMap<String, SafeUri> getExtraDashboardLinksMap()
	{
		// Builds a fresh map on each call, filled in the stored order, so edits to the result
		// never touch the stored links. The stored map must not be null, or the loop throws.
		LinkedHashMap<String, SafeUri> links = new LinkedHashMap<String, SafeUri>();
		for (Map.Entry<String, String> link : extraDashboardLinks.entrySet())
			links.put(link.getKey(), UriUtils.fromString(link.getValue()));
		return links;
	}

	/** The link to the client installer; a link that is not a safe URL becomes "#". */
	@Override
	public SafeUri getClientInstallerLink()
	{
		// Converted on every call; the stored string is kept unchanged.
		return UriUtils.fromString(clientInstallerLink);
	}

	@Override
	public ArrayList<String> getUserColumns()
	{
		return userColumns;
	}

	@Override
	public ArrayList<String> getCustomFieldColumns()
	{
		return customFieldColumns;
	}

	@Override
	public ArrayList<DMClientActionItem> getActionItems()
	{
		return actionItems;
	}

	@Override
	public ArrayList<HashMap<String, String>> getNewsItems()
	{
		return newsItems;
	}

	@Override
	public String getFunFact()
	{
		return funFact;
	}

	@Override
	public String getRefreshMemento()
	{
		return refreshMemento;
	}
}
