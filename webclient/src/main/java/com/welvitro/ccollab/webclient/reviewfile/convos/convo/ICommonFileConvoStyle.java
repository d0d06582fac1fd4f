package com.welvitro.ccollab.webclient.reviewfile.convos.convo;

import com.google.gwt.resources.client.CssResource;

/**
 * CSS Style declarations for the file conversation views
 */
public interface ICommonFileConvoStyle extends CssResource
{
	String focusPanel();
	String selected();
	String header();
	String headerImage();
	/**
	 * Applied to the header panel only while the conversation state is UNREAD.
	 */
	String unreadHeader();
}
