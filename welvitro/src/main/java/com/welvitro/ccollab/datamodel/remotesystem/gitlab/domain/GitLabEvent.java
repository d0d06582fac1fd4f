/*
 * Maps the X-Gitlab-Event header to the three event kinds that are handled; byValue returns null
 * for any other header.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

/**
 * The GitLab webhook events the server handles, by the value of the "X-Gitlab-Event" header.
 */
public enum GitLabEvent
{
    /**
     * Commits pushed to a branch.
     */
    PUSH( "Push Hook" ),
    /** A merge request was opened, updated, merged or closed. */
    PULL_REQUEST( "Merge Request Hook" ),
    /** A comment ("note") on a commit or a merge request. */
    COMMENT( "Note Hook" );

    private final String value;

    GitLabEvent( String value )
    {
        this.value = value;
    }

    /** The event of the header value, null for an event the server does not handle. */
    public static GitLabEvent byValue( String value )
    {
        // A linear scan; a null header value matches nothing, so byValue returns null.
        for ( GitLabEvent event : values() )
            if ( event.value.equals( value ) )
                return event;
        return null;
    }
}
