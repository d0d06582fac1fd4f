/*
 * Typed accessors for the page control CSS classes; each method returns the class name GWT
 * generates for the CSS class of that name.
 */
package com.welvitro.ccollab.webclient.admin.ui.pagecontrol;

import com.google.gwt.resources.client.CssResource;

public interface IPageControlStyles extends CssResource {
	
	String pageControlPages();
	String tabButton();
	String pageControlHeader();
	String tabContent();
	String pageControl();
	
}
