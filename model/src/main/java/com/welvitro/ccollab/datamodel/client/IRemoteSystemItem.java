/*
 * Read-only view of a linked remote item: its remote system, title, URL and status, and the review
 * summary it belongs to. Listeners added here follow changes to the item and are removed through
 * the matching method.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IRemoteSystemItemListener;

/**
 * An item in a remote system (such as a ticket or a pull request) that is linked to a review.
 */
public interface IRemoteSystemItem
{
	int getId();

	IRemoteSystem getRemoteSystem();

	String getTitle();

	String getUrl();

	String getStatus();

	IReviewSummary getReviewSummary();

	void addIRemoteSystemItemListener(IRemoteSystemItemListener listener);

	void removeIRemoteSystemItemListener(IRemoteSystemItemListener listener);
}
