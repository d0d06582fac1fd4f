/*
 * Describes a review checklist item: its check state, who set it last and when, and its custom
 * field values. Listeners can be registered to hear about changes to it.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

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

	/**
	 * The review the item belongs to.
	 */
	IReviewSummary getReviewSummary();

	/** The values of the item's custom fields, by field title. */
	HashMap<String, HashSet<String>> getCustomFieldValues();

	/**
	 * Listeners added here stay until removed with the same object.
	 */
	void addChecklistItemListener(IChecklistItemListener listener);

	void removeChecklistItemListener(IChecklistItemListener listener);
}
