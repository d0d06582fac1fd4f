package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;

/**
 * Makes the client model's objects from the server's.
 */
public final class ServerDMFactory
{
    private ServerDMFactory()
    {
    }

    /**
     * The group as the client sees it; a reporting-only group can't be associated with reviews.
     */
    public static DMGroup newGroup( GroupDescription group )
    {
        return new DMGroup( new DMGroup.InitData( group.getGuid(), group.getTitle(), group.getDescription(), !group.isReportingOnly(),
                                                  group.isReviewPool(), group.isActive(), group.syncedFromRemoteSystem() ) );
    }

    /**
     * The user as the client sees it: id and display name.
     */
    public static DMUser newUser( User user )
    {
        return new DMUser( new DMUser.InitData( user.getId(), user.getDisplayName() ) );
    }
}
