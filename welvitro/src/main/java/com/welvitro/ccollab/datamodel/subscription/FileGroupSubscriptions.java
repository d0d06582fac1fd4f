/*
 * Groups file subscriptions by role and file pattern: the pattern is read from the first
 * subscription and is the subject that equals and hashCode compare, so entries with equal pattern
 * strings match.
 */
package com.welvitro.ccollab.datamodel.subscription;

import com.welvitro.ccollab.datamodel.Subscription;

/**
 * A group's file subscriptions (to files that match a pattern) that are alike: same role, same file pattern.
 */
public class FileGroupSubscriptions extends GroupSubscriptions
{
    public FileGroupSubscriptions( Subscription subscription )
    {
        super( subscription );
    }

    public String getFilePattern()
    {
        return getFirst().getFilePattern();
    }

    @Override
    protected Object getSubject()
    {
        return getFilePattern();
    }
}
