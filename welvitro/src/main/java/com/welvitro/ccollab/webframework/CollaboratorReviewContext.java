/*
 * Adds to the form context the review a form works on, which satisfies IReviewFormContext. The
 * engine and user still come from the parent context.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.html.form.IReviewFormContext;

public class CollaboratorReviewContext extends CollaboratorFormContext implements IReviewFormContext
{
    private Review review;
    
    public CollaboratorReviewContext( Engine engine, User user, Review review )
    {
        super(engine, user);
        this.review = review;
    }

    @Override
    public Review getReview()
    {
        return review;
    }
}
