/*
 * Collects a group's alike subscriptions under one entry whose role and subject are read from the
 * first subscription. Subclasses pick the subject. Equality and hashing use only the class, the
 * role and the subject, never the count or the list.
 */
package com.welvitro.ccollab.datamodel.subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Subscription;

/**
 * A group's subscriptions that are alike (same role and the same author, file pattern or
 * template), shown as one entry with a count: each of them adds one member of the group to a
 * review. Two entries are equal when their subscriptions are alike.
 */
public abstract class GroupSubscriptions
{
    private final List<Subscription> subscriptions = new ArrayList<Subscription>();

    /**
     * Every entry starts with one subscription, so getFirst has an element unless one is removed
     * through the list that getSubscriptions returns.
     */
    protected GroupSubscriptions( Subscription subscription )
    {
        subscriptions.add( subscription );
    }

    /** What makes subscriptions alike besides the role. */
    protected abstract Object getSubject();

    /**
     * Does not check that the subscription is alike; callers must add only ones with the same role
     * and subject.
     */
    public void add( Subscription subscription )
    {
        subscriptions.add( subscription );
    }

    /** How many subscriptions the entry holds. */
    public int size()
    {
        return subscriptions.size();
    }

    public List<Subscription> getSubscriptions()
    {
        return subscriptions;
    }

    protected Subscription getFirst()
    {
        return subscriptions.get( 0 );
    }

    public Role getRole()
    {
        return getFirst().getRole();
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;
        // Comparing exact classes keeps a file entry apart from a review entry even when role and
        // subject are equal.
        if ( o == null || o.getClass() != getClass() )
            return false;
        final GroupSubscriptions other = (GroupSubscriptions) o;
        return Objects.equals( getRole(), other.getRole() ) && Objects.equals( getSubject(), other.getSubject() );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( getRole(), getSubject() );
    }
}
