/*
 * Groups review subscriptions by role and author: the author comes from the first subscription and
 * is the subject that GroupSubscriptions compares and hashes.
 */
package com.welvitro.ccollab.datamodel.subscription;

import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;

/**
 * A group's review subscriptions (to reviews of an author) that are alike: same role, same author.
 */
public class ReviewGroupSubscriptions extends GroupSubscriptions
{
    public ReviewGroupSubscriptions( Subscription subscription )
    {
        super( subscription );
    }

    public User getAuthor()
    {
        return getFirst().getAuthor();
    }

    @Override
    protected Object getSubject()
    {
        return getAuthor();
    }
}
