/*
 * Channel-level data that an RSS writer reads; items are fetched with a caller-supplied limit.
 */
package com.welvitro.feeds;

public interface IFeed
{
	String getTitle();
	String getHomeUrl();
	String getDescription();
	String getCopyright();
	String getContactEmail();
	int getCacheableMinutes();
	IFeedImage getImage();
	IFeedItem[] getItems(int limit);
}
