package com.welvitro.ccollab.datamodel.client;

import java.util.Date;

import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;

/**
 * An item of a checklist in a review.
 */
public interface IChecklistItem extends ICustomFieldTarget
{
	int getId();

	String getName();

	/** True once the item is checked. */
	boolean getStatus();

	/** Who checked the item last, or null. */
	IContributor getUser();

	Date getTimestamp();

	void addChecklistItemListener(IChecklistItemListener listener);

	void removeChecklistItemListener(IChecklistItemListener listener);
}
