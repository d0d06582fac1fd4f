package com.welvitro.ccollab.datamodel.client;

/**
 * An item on a user's action item list.
 */
public interface IActionItem
{
	int getReviewId();

	ActionItemType getType();
}
