package com.welvitro.ccollab.webclient.place;

/**
 * An interface to be implemented by all places that navigate within a review.
 */
public interface IReviewPlace {
	/**
	 * Lets callers get the review id from any place inside a review.
	 */
	int getReviewId();
}
