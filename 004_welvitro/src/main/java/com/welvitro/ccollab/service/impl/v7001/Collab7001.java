package com.welvitro.ccollab.service.impl.v7001;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * The operations of the version 7001 service API on one engine. Failures reach the caller as
 * ServiceException, with a message meant for the user.
 */
public abstract class Collab7001
{
    /**
     * The engine that the operations work on.
     */
    protected abstract Engine getEngine();

    /**
     * The version of this server, with its build, e.g. 14.0.14000.
     */
    public String getProductVersion()
    {
        return Product.current.getProductVersionNumber();
    }

    /**
     * The review with the given id, if the user may see it.
     */
    public Review getReview( int reviewId, User user )
    {
        final Review review = getEngine().loadEngineObjectById( Review.class, reviewId );
        if ( review == null )
            throw new ServiceException( "The review with id " + reviewId + " could not be found." );
        if ( !review.canAccessContent( user ) )
            throw new ServiceException( "You are not allowed to access review " + reviewId + "." );
        return review;
    }
}
