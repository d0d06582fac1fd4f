package com.welvitro.ccollab.report;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

public class ReviewAccessUtils
{
	/**
	 * Determine if the current user can access the requested review. Can be
	 * called from a report that has the user and reviewID params.
	 *
	 */
	public static boolean canAccessReview(User currentUser, Integer reviewID)
	{
		// Access is denied when the review id matches no review, as well as when the review
		// refuses the user.
		boolean permitted = true;

		// The lookup runs through the user's own engine, so the user must not be null.
		Engine engine = currentUser.getEngine();

		Review review = engine.loadEngineObjectById(Review.class, reviewID);

		if (review == null || !review.canAccessContent(currentUser))
		{
			permitted = false;
		}

		return permitted;
	}
}
