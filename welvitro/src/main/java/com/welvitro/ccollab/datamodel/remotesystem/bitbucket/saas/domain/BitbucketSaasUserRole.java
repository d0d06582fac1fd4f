/*
 * Lists the roles offered as the repository filter, each paired with the label that
 * RemoteSystemOption shows for it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * The role a Bitbucket cloud user has on the repositories listed (names lower-cased: the role filter).
 */
public enum BitbucketSaasUserRole implements RemoteSystemOption
{
    OWNER( "Owner" ),
    ADMIN( "Admin" ),
    MEMBER( "Member" ),
    CONTRIBUTOR( "Contributor" );

    /**
     * The text shown for the constant, fixed when the constant is declared.
     */
    private final String displayName;

    BitbucketSaasUserRole( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
