/*
 * Adds a specific version to the review form context, so a form can reach the engine, user, review
 * and version from one object. All four are set once in the constructor.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;

public class CollaboratorReviewVersionContext extends CollaboratorReviewContext
{
    private Version version;
    
    public CollaboratorReviewVersionContext( Engine engine, User user, Review review, Version version )
    {
        super(engine, user, review);
        this.version = version;
    }

    public Version getVersion()
    {
        return version;
    }    
}
