/*
 * Names the class names of webclient.css as methods, so widgets set styles through the resource
 * and not with literal strings. It covers layout helpers, buttons, section edit and view modes,
 * the dashboard header and the popup layer.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.resources.client.CssResource;

/**
 * The common style classes of the web client.
 */
public interface IWebclientStyle extends CssResource
{
	/**
	 * Marks the page as shown in the compact view.
	 */
	String compact();

	String whiteSpacePre();

	String whiteSpacePreLine();

	String displayInlineBlock();

	String displayBlock();

	String floatRight();

	String actionButton();

	String button();

	/**
	 * The mode classes go on a section; the element classes on the parts of it shown only in that
	 * mode.
	 */
	String sectionEditMode();

	String sectionViewMode();

	String sectionEditElement();

	String sectionViewElement();

	String fileListContainerFadeout();

	/**
	 * The header of a dashboard section.
	 */
	String dashboardSectionHeader();

	/**
	 * A popup over the view panel (z-index {@link WebclientStyleConstants#getViewPanelPopupIndex()}).
	 */
	String viewPanelPopupLayer();
}
