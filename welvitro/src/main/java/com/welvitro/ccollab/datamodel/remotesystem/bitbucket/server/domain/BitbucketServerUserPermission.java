/*
 * Lists the permission levels offered as the repository filter, each with the label that
 * RemoteSystemOption shows.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * The least permission a Bitbucket Server user has on the repositories listed (the permission filter).
 */
public enum BitbucketServerUserPermission implements RemoteSystemOption
{
    REPO_READ( "Read" ),
    REPO_WRITE( "Write" ),
    REPO_ADMIN( "Admin" );

    /**
     * The shown text. The constants run from the least to the most permission.
     */
    private final String displayName;

    BitbucketServerUserPermission( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
