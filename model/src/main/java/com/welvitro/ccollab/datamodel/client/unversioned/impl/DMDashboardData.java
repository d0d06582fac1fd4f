package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import com.google.gwt.safehtml.shared.SafeUri;
import com.welvitro.ccollab.datamodel.client.impl.DMClientActionItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;

/**
 * What the dashboard shows: the action items and their columns, the extra links, the news and the
 * fun fact.
 */
public class DMDashboardData implements IDashboardData
{
	private static final long serialVersionUID = 1L;

	private ArrayList<String> userColumns;
	private ArrayList<String> customFieldColumns;
	private ArrayList<DMClientActionItem> actionItems;
	private LinkedHashMap<String, SafeUri> extraDashboardLinksMap;
	private SafeUri clientInstallerLink;
	private ArrayList<HashMap<String, String>> newsItems;
	private String funFact;
	private String refreshMemento;

	/** For GWT-RPC. */
	protected DMDashboardData()
	{
	}

	public DMDashboardData(ArrayList<String> userColumns, ArrayList<String> customFieldColumns,
			ArrayList<DMClientActionItem> actionItems, LinkedHashMap<String, SafeUri> extraDashboardLinksMap,
			SafeUri clientInstallerLink, ArrayList<HashMap<String, String>> newsItems, String funFact,
			String refreshMemento)
	{
		this.userColumns = userColumns;
		this.customFieldColumns = customFieldColumns;
		this.actionItems = actionItems;
		this.extraDashboardLinksMap = extraDashboardLinksMap;
		this.clientInstallerLink = clientInstallerLink;
		this.newsItems = newsItems;
		this.funFact = funFact;
		this.refreshMemento = refreshMemento;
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
	public LinkedHashMap<String, SafeUri> getExtraDashboardLinksMap()
	{
		return extraDashboardLinksMap;
	}

	@Override
	public SafeUri getClientInstallerLink()
	{
		return clientInstallerLink;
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
