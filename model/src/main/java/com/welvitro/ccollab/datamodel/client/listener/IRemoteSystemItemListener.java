/*
 * Declares callbacks for changes to a linked remote item's status and title, each passing the new
 * text.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;

/**
 * Told of changes to a remote system item linked to a review.
 */
public interface IRemoteSystemItemListener
{
	void remoteSystemItemStatusChanged(IRemoteSystemItem item, String newStatus);

	void remoteSystemItemTitleChanged(IRemoteSystemItem item, String newTitle);
}
