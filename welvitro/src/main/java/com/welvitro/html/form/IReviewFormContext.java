package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

/**
 * Defines what forms need to provide to parameters when checking the values in it.
 */
public interface IReviewFormContext extends IFormContext
{
    /**
     * Review-specific context for validators, exposing the review, a user and the engine.
     */
    public Review getReview();
    public User getUser();
    public Engine getEngine();
}
