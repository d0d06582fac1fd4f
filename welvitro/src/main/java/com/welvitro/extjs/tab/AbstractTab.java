/*
 * Keeps a tab's three immutable texts and declares the two writers that a TabControl calls for
 * each tab, passing in the element ids to use. Both writers are package-private, so only classes
 * in this package can implement or call them.
 */
package com.welvitro.extjs.tab;

import com.welvitro.html.HtmlWriter;

import java.io.IOException;

/**
 * One tab of a TabControl: its token (unique within the control, part of the element ids), the
 * title on the tab and its tooltip. The control asks each tab for its script registration and for
 * its hidden content.
 */
public abstract class AbstractTab
{
	private final String token;
	private final String title;
	private final String tooltip;

	/**
	 * Null arguments are stored as given, with no check.
	 */
	public AbstractTab(String token, String title, String tooltip)
	{
		this.token = token;
		this.title = title;
		this.tooltip = tooltip;
	}

	public String getToken()
	{
		return token;
	}

	public String getTitle()
	{
		return title;
	}

	public String getTooltip()
	{
		return tooltip;
	}

	/**
	 * Writes the script that adds this tab to the Ext.TabPanel held by the variable "tabs", as the
	 * panel tabId showing the element tabContentId.
	 */
	abstract void printJavascriptRegistration(HtmlWriter out, String tabId, String tabContentId) throws IOException;

	/** Writes the tab's content in an element with the given id. */
	abstract void printExtraHtmlRendering(HtmlWriter out, String uniqueId) throws IOException;
}
