/*
 * Three repository scopes, each with a display label. GitHubEasyAddHelper lower-cases the names it
 * gets and joins them into the affiliation parameter, so ORGANIZATION_MEMBER is sent as
 * organization_member.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemOption;

/**
 * Which of a GitHub user's repositories are listed (names lower-cased: the affiliation of the listing).
 */
public enum GitHubUserScope implements RemoteSystemOption
{
    OWNER( "Owner" ),
    COLLABORATOR( "Collaborator" ),
    ORGANIZATION_MEMBER( "Organization member" );

    private final String displayName;

    GitHubUserScope( String displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }
}
