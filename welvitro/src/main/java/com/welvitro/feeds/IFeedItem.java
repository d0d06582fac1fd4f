/*
 * One feed entry; RssV091 skips any null field and writes the author only when an email is
 * present.
 */
package com.welvitro.feeds;

import java.util.Date;

public interface IFeedItem
{
	Date getDate();
	String getTitle();
	String getDescription();
	String getUrl();
	String getGuid();
	String getAuthorEmail();
	String getAuthorName();
}
