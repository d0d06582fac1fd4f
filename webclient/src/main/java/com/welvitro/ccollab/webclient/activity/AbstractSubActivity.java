package com.welvitro.ccollab.webclient.activity;

import com.welvitro.ccollab.datamodel.client.IGroup;

/**
 *	AbstractSubActivity provides default implementation of optional SubActivity interface methods (like mayStop, onStop etc.)
 *	You can make your SubActivity extend the AbstractSubActivity and then override only needed methods
 */
public abstract class AbstractSubActivity<C> implements SubActivity<C> {
	/**
	 * Returning null never blocks leaving the place.
	 */
	@Override
	public String mayStop(C context) {
		return null;
	}

	@Override
	public void onStop(C ctx) {

	}

	/**
	 * False for null and for the group titled "All Users"; any other group counts as a review
	 * group.
	 */
	protected boolean hasReviewGroup(IGroup filterGroup) {
		return filterGroup != null && !"All Users".equals(filterGroup.getTitle());
	}
}
