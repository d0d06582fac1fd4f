/*
 * Bundles the shared stylesheet and the custom field stylesheet with seven PNG icons, each bound
 * to its file by @Source. One GWT.create of the bundle gives typed access to all of them, and
 * every screen can share that one instance.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

/**
 * The resources every screen of the web client shares: the common stylesheet, the custom field
 * stylesheet and the common icons.
 */
public interface IWebclientResources extends ClientBundle
{
	/**
	 * The common stylesheet; the entry point injects it once the theme is known.
	 */
	@Source("webclient.css")
	IWebclientStyle style();

	@Source("customField.css")
	ICustomFieldStyle customFieldStyle();

	@Source("icon_unread_warning.png")
	ImageResource unreadWarning();

	@Source("icon_comments.png")
	ImageResource comments();

	@Source("icon_accept.png")
	ImageResource accept();

	@Source("icon_bug_red.png")
	ImageResource bugRed();

	@Source("icon_bug_green.png")
	ImageResource bugGreen();

	@Source("icon_bug_blue.png")
	ImageResource bugBlue();

	@Source("icon_cancel.png")
	ImageResource cancel();
}
