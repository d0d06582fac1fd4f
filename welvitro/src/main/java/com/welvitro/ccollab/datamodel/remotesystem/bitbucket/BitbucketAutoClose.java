/*
 * Choices for what happens to a Bitbucket pull request when its review ends without completing,
 * each with the label shown to users.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * What happens to a Bitbucket pull request (cloud or server) when its review is canceled, deleted or rejected.
 */
public enum BitbucketAutoClose implements RemoteSystemOption
{
    NONE( "Do nothing" ),
    DECLINE( "Decline pull request" );

    private final String displayName;

    BitbucketAutoClose( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
