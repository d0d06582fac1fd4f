/*
 * Maps Bitbucket Server event keys to constants. byValue returns the constant whose key equals the
 * header text exactly, case included, scanning in declaration order.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

/**
 * The webhook events of Bitbucket Server the server handles, by the value of the "X-Event-Key" header.
 */
public enum BitbucketServerEvent
{
    /** Branches or tags of the repository changed. */
    PUSH( "repo:refs_changed" ),
    PULL_REQUEST_OPENED( "pr:opened" ),
    PULL_REQUEST_MERGED( "pr:merged" ),
    PULL_REQUEST_DECLINED( "pr:declined" ),
    PULL_REQUEST_COMMENT_ADDED( "pr:comment:added" ),
    COMMIT_COMMENT_ADDED( "repo:comment:added" );

    /**
     * The header text this constant stands for, compared with equals.
     */
    private final String value;

    BitbucketServerEvent( String value )
    {
        this.value = value;
    }

    /** The event of the header value, null for an event of Bitbucket Cloud or one the server does not handle. */
    public static BitbucketServerEvent byValue( String value )
    {
        for ( BitbucketServerEvent event : values() )
            if ( event.value.equals( value ) )
                return event;
        // Reached for a null key too, since equals never matches null.
        return null;
    }
}
