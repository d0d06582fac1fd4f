/*
 * Two choices for the pull request of a review that ends without completing, each with the display
 * label that getDisplayName returns for the RemoteSystemOption interface.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * What happens to a GitHub pull request when its review is canceled, deleted or rejected.
 */
public enum GithubAutoClose implements RemoteSystemOption
{
    NONE( "Do nothing" ),
    CLOSE( "Close pull request" );

    private final String displayName;

    GithubAutoClose( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
