/*
 * Decides on the server whether a user's pages show the Admin menu, from the user's rights and the
 * edition's features, in one static method that holds no state.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;

/**
 * Works out, on the server, what the web client's pages show a user.
 */
public final class UnversionedServerDMFactory
{
    private UnversionedServerDMFactory()
    {
    }

    /**
     * Whether the user gets the Admin menu: when the edition lets the user open at least one of
     * the site-wide administration pages (the same rules as the pages' getWhyNotEnabled).
     */
    public static boolean shouldShowAdminMenu( User user, IFeatures features )
    {
        // administrators; remote systems administrators open the Repository Hosting Services page
        if ( user.isAdministrator() || user.isRemoteSystemsAdmin() )
            return true;
        // the Groups page: group administrators; on a demonstration server everyone may look at it
        boolean demoServer = features instanceof FeatureSetDemoServer;
        // User.isGroupAdmin is consulted only when the edition supports groups. On a demonstration
        // server the groups test passes for every user.
        if ( features.supportsGroups() && ( demoServer || User.isGroupAdmin( user ) ) )
            return true;
        // the other pages a user may be allowed to edit are closed on a demonstration server
        if ( demoServer )
            return false;
        // && binds tighter than ||, so each feature test guards only the permission beside it.
        // Custom fields and roles need no feature, so a user who can edit roles gets the menu in
        // any edition that is not a demonstration server.
        return features.supportsChecklists() && user.canEditChecklists()
               || user.canEditCustomFields()
               || user.canEditRoles()
               || features.supportsMultipleWorkflows() && user.canEditTemplates()
               || features.supportsExternalLinks() && user.canEditAutomaticLinks();
    }
}
