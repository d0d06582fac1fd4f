/*
 * Says which side of a side-by-side diff holds the newer version and maps values between
 * left/right and after/before accordingly.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

/**
 * On which side of a side-by-side diff the newer ("after") version stands.
 */
public enum DisplayOrder
{
	AFTER_ON_RIGHT,
	AFTER_ON_LEFT;

	/** Of the things for the left and the right side, the one for the newer version. */
	public <T> T getAfter(T left, T right)
	{
		// With AFTER_ON_LEFT, getAfter(leftPane, rightPane) yields leftPane and getBefore yields
		// rightPane; the two always return opposite sides for the same order.
		return this == AFTER_ON_RIGHT ? right : left;
	}

	/** Of the things for the newer and the older version, the one on the left. */
	public <T> T getLeft(T after, T before)
	{
		// getLeft and getRight map the other way: with AFTER_ON_RIGHT, getLeft(after, before)
		// yields before.
		return this == AFTER_ON_LEFT ? after : before;
	}

	/** Of the things for the newer and the older version, the one on the right. */
	public <T> T getRight(T after, T before)
	{
		return this == AFTER_ON_RIGHT ? after : before;
	}

	/** Of the things for the left and the right side, the one for the older version. */
	public <T> T getBefore(T left, T right)
	{
		return this == AFTER_ON_RIGHT ? left : right;
	}
}
