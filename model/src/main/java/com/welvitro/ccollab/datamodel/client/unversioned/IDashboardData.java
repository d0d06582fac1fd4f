/*
 * Carries one dashboard load in a single object: the action items and the column titles of their
 * table, the extra links and the installer link, plus the news and fun fact it inherits.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.LinkedHashMap;
import java.util.List;

import com.google.gwt.safehtml.shared.SafeUri;

/**
 * What the dashboard shows.
 */
public interface IDashboardData extends INewsData, IFunFactData
{
	List<String> getUserColumns();

	List<String> getCustomFieldColumns();

	List<? extends IUnversionedActionItem> getActionItems();

	LinkedHashMap<String, SafeUri> getExtraDashboardLinksMap();

	SafeUri getClientInstallerLink();
}
