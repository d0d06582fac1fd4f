/*
 * Lists the close actions as drop-down items, each labelled by its display name.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * What happens to an Azure DevOps pull request when its review is canceled, deleted or rejected.
 */
public enum AzureGitAutoClose implements RemoteSystemOption
{
    NONE( "Do nothing" ),
    /**
     * The drop-down value is the constant's name, so renaming a constant changes the value forms
     * submit.
     */
    ABANDON( "Abandon pull request" );

    private final String displayName;

    AzureGitAutoClose( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
