/*
 * The choices of the GitLab auto-merge setting with their labels; GitLabProcessor.merge squashes
 * only for the method text "SQUASH", which matches this constant's name.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * What happens to a GitLab merge request when its review completes.
 */
public enum GitlabAutoMerge implements RemoteSystemOption
{
    NONE( "Do nothing" ),
    MERGE( "Merge" ),
    SQUASH( "Squash and merge" );

    private final String displayName;

    GitlabAutoMerge( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
