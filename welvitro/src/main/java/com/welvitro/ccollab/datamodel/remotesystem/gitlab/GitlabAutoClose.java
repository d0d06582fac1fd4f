/*
 * The choices of the GitLab auto-close setting, each with the label the settings page shows: NONE
 * leaves the merge request open, CLOSE closes it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * What happens to a GitLab merge request when its review is canceled, deleted or rejected.
 */
public enum GitlabAutoClose implements RemoteSystemOption
{
    NONE( "Do nothing" ),
    CLOSE( "Close merge request" );

    private final String displayName;

    GitlabAutoClose( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
