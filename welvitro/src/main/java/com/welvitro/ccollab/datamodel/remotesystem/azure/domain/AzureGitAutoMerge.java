/*
 * Lists the merge strategies offered as drop-down items, each with its label.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * What happens to an Azure DevOps pull request when its review completes.
 */
public enum AzureGitAutoMerge implements RemoteSystemOption
{
    /**
     * The value submitted is the constant's name, for example "REBASE_MERGE" for the semi-linear
     * label, so renaming a constant changes it.
     */
    NONE( "Do nothing" ),
    NO_FAST_FORWARD( "Merge (no fast-forward)" ),
    SQUASH( "Squash commit" ),
    REBASE( "Rebase and fast-forward" ),
    REBASE_MERGE( "Semi-linear merge" );

    private final String displayName;

    AzureGitAutoMerge( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
