/*
 * Maps the X-GitHub-Event header to a constant by a linear search over values(). The match is
 * exact and case-sensitive, and an unknown or null value gives null. Callers therefore check for
 * null before switching on the result.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

/**
 * The GitHub webhook events the server handles, by the value of the "X-GitHub-Event" header.
 */
public enum GitHubEvent
{
    PUSH( "push" ),
    PULL_REQUEST( "pull_request" ),
    COMMIT_COMMENT_CREATED( "commit_comment" ),
    /** A comment on the conversation of a pull request (GitHub sends it as a comment on an issue). */
    PULL_REQUEST_COMMENT_CREATED( "issue_comment" ),
    /** A comment on a line of a pull request's diff. */
    PULL_REQUEST_DIFF_COMMENT_CREATED( "pull_request_review_comment" ),
    PING( "ping" ),
    STATUS( "status" );

    private final String value;

    GitHubEvent( String value )
    {
        this.value = value;
    }

    /** The event of the header value, null for an event the server does not handle. */
    public static GitHubEvent byValue( String value )
    {
        for ( GitHubEvent event : values() )
            if ( event.value.equals( value ) )
                return event;
        return null;
    }
}
