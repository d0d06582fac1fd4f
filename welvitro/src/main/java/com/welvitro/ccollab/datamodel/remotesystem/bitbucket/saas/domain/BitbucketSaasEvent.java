/*
 * Maps each Bitbucket Cloud event key to a constant. byValue scans values() in declaration order
 * and compares the header text exactly, case included, returning the first match.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

/**
 * The webhook events of Bitbucket Cloud the server handles, by the value of the "X-Event-Key" header.
 */
public enum BitbucketSaasEvent
{
    PUSH( "repo:push" ),
    PULL_REQUEST_CREATED( "pullrequest:created" ),
    PULL_REQUEST_UPDATED( "pullrequest:updated" ),
    PULL_REQUEST_MERGED( "pullrequest:fulfilled" ),
    PULL_REQUEST_DECLINED( "pullrequest:rejected" ),
    PULL_REQUEST_COMMENT_CREATED( "pullrequest:comment_created" ),
    COMMIT_COMMENT_CREATED( "repo:commit_comment_created" );

    /**
     * The event key exactly as it arrives in the header. byValue compares against this text and
     * nothing else.
     */
    private final String value;

    BitbucketSaasEvent( String value )
    {
        this.value = value;
    }

    /** The event of the header value, null for an event of Bitbucket Server or one the server does not handle. */
    public static BitbucketSaasEvent byValue( String value )
    {
        for ( BitbucketSaasEvent event : values() )
            if ( event.value.equals( value ) )
                return event;
        // A null or unknown key ends up here, because equals never matches null, so callers must
        // handle a null result.
        return null;
    }
}
