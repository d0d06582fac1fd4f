/*
 * Choices for merging a Bitbucket Cloud pull request when its review completes, each with the
 * label shown to users.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * What happens to a Bitbucket cloud pull request when its review completes (names lower-cased: the merge strategy).
 */
public enum BitbucketSaasAutoMerge implements RemoteSystemOption
{
    NONE( "Do nothing" ),
    /**
     * Lower-cased, MERGE_COMMIT gives merge_commit, the strategy value that
     * BitbucketSaasProcessor.merge sends.
     */
    MERGE_COMMIT( "Merge commit" ),
    SQUASH( "Squash" ),
    FAST_FORWARD( "Fast forward" );

    private final String displayName;

    BitbucketSaasAutoMerge( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
