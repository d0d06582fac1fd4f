/*
 * A tabbed container where each added page gets a toggle button in the header panel and its
 * content widget in the pages panel. Both a button click and displayPage go through
 * showTabContent, which walks the shared tabs list to show the chosen page and hide all others.
 * The two panels are bound from the UiBinder template in the constructor, so addPage works only
 * after construction. Added contents stay visible until displayPage or a click selects one page.
 */
package com.welvitro.ccollab.webclient.admin.ui.pagecontrol;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class PageControl extends Composite {
	
	interface PageControlUiBinder extends UiBinder<FlowPanel, PageControl> {
	}

	private static PageControlUiBinder ourUiBinder = GWT.create(PageControlUiBinder.class);
	
	private static IPageControlResources pageControlResources = GWT.create(IPageControlResources.class);

	static {
	    // Injecting once at class load makes the style class names take effect before any instance
	    // renders its tabs.
	    pageControlResources.style().ensureInjected();
	 }
	
	@UiField FlowPanel pageControlHeader;
	@UiField FlowPanel pageControlPages;

	static class TabInfo {
		String tabCaption;
		Widget tabContent;
		TabButton tabButton;
	}
	
	/**
	 * Kept in insertion order, and both lookups return the first match, so a repeated caption
	 * leaves the later page unreachable through displayPage.
	 */
	private List<TabInfo> tabs = new ArrayList<PageControl.TabInfo>();

	public PageControl() {
		initWidget(ourUiBinder.createAndBindUi(this));		
	}
	
	/**
	 * Sets visibility and button state on every tab, so the given tab ends up the only one shown
	 * and pressed.
	 */
	private void showTabContent(TabInfo forTab) {
		for (TabInfo tab : tabs) {
			if (tab.equals(forTab)) {
				tab.tabContent.setVisible(true);
				tab.tabButton.setDown(true);
			} else {
				tab.tabContent.setVisible(false);
				tab.tabButton.setDown(false);
			}
		}
	}
	
	/**
	 * Matches by button identity; returns null when the button belongs to no registered tab.
	 */
	private TabInfo getTabInfo(TabButton forTabButton) {
		for (TabInfo tab : tabs) {
			if (tab.tabButton.equals(forTabButton)) {
				return tab;
			}
		}
		return null;
	}

	private TabInfo getTabInfo(String forTabCaption) {
		for (TabInfo tab : tabs) {
			if (tab.tabCaption.equals(forTabCaption)) {
				return tab;
			}
		}
		return null;
	}
	
	public void addPage(String tabCaption, Widget tabContent) {
		final TabInfo tabInfo = new TabInfo();
		tabInfo.tabCaption = tabCaption;
		tabInfo.tabContent = tabContent;
		tabs.add(tabInfo);
		
		TabButton tabButton = new TabButton(tabInfo.tabCaption);
		tabButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The lookup only guards against a button missing from the list; the page shown is
				// the tabInfo captured when this handler was created.
				TabButton tabButton = (TabButton) event.getSource();
				TabInfo senderTabInfo = getTabInfo(tabButton);
				if (senderTabInfo == null)
					return;
				showTabContent(tabInfo);
			}
		});
		tabButton.addStyleName(pageControlResources.style().tabButton());
		// Stored before any click can arrive, so getTabInfo(TabButton) can find this button when
		// its handler runs.
		tabInfo.tabButton = tabButton;
		
		pageControlHeader.add(tabButton);
		pageControlPages.add(tabContent);	
	}

	/**
	 * An unknown caption is ignored and leaves the current selection as it was.
	 */
	public void displayPage(String tabCaption) {		
		TabInfo tabInfo = getTabInfo(tabCaption);
		if (tabInfo != null) {
			showTabContent(tabInfo);
		}
	}
	
}
