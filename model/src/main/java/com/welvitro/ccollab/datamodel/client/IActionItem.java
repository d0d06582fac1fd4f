/*
 * Describes an entry of a user's action item list: its review, if any, and its type.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * An item on a user's action item list.
 */
public interface IActionItem
{
	/** The review, or null for an item that concerns no review. */
	Integer getReviewId();

	ActionItemType getType();
}
