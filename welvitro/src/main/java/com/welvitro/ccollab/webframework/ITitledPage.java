/*
 * Contract for pages supplying a plain title, an HTML-ready title, and an icon.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.html.IconImage;

public interface ITitledPage {
	public String getPageTitle();
	public String getPageTitleHtml();

	public IconImage getIcon();
}
