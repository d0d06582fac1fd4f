package com.welvitro.ccollab.webclient.dashboard;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

/**
 * Images used on the dash view.
 */
public interface IDashboardImages extends ClientBundle
{
	@Source("icon_rss_link.png")
    ImageResource rssIcon();
}
