/*
 * Image metadata for a feed channel; RssV091 leaves out a width or height of zero.
 */
package com.welvitro.feeds;

public interface IFeedImage
{
	String getTitle();
	String getDescription();
	String getImageUrl();
	String getLinkUrl();
	int getWidth();
	int getHeight();
}
