/*
 * Four choices for a completed review's pull request, each with a display label. Apart from NONE,
 * each constant's lower-cased name is sent as merge_method by GitHubProcessor.merge, so renaming a
 * constant changes the request.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * What happens to a GitHub pull request when its review completes (names lower-cased: the merge method of the merge call).
 */
public enum GithubAutoMerge implements RemoteSystemOption
{
    NONE( "Do nothing" ),
    MERGE( "Merge pull request" ),
    SQUASH( "Squash and merge" ),
    REBASE( "Rebase and merge" );

    private final String displayName;

    GithubAutoMerge( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
