/*
 * Two choices with display labels, read through RemoteSystemOption's getDisplayName.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * What happens to a Bitbucket Server pull request when its review completes.
 */
public enum BitbucketServerAutoMerge implements RemoteSystemOption
{
    NONE( "Do nothing" ),
    MERGE( "Merge pull request" );

    private final String displayName;

    BitbucketServerAutoMerge( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
