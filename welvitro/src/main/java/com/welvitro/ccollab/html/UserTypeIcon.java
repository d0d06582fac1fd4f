/*
 * Picks an icon image and a matching title for a user's role from the user's active, administrator
 * and site-manager flags plus a group-admin flag supplied by the caller. The image and the title
 * come from two chains that test the same conditions in the same order, so they stay paired.
 */
package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.User;

public class UserTypeIcon extends Icon {
    public static final IconImage STATE_ICON_USER_DISABLED = IconImage.USER_DISABLED;
    public static final IconImage STATE_ICON_USER_ADMIN = IconImage.USER_ADMIN;
    public static final IconImage STATE_ICON_USER_NORMAL = IconImage.USER;
    public static final IconImage STATE_ICON_USER_ADMINSITE = IconImage.USER_ADMINSITE;
    public static final IconImage STATE_ICON_USER_GROUPADMIN = IconImage.USER_GROUPADMIN;
    public static final IconImage STATE_ICON_USER_GROUP_SITE = IconImage.USER_GROUP_SITE;

    /**
     * The first match wins. An inactive administrator shows as disabled, and a group admin who is
     * also a site manager gets the combined icon because that test comes before either single
     * test.
     */
    public static IconImage getUserIcon(User user, boolean isGroupAdmin) {
        if (!user.isActive()) {
            return STATE_ICON_USER_DISABLED;
        } else if (user.isAdministrator()) {
            return STATE_ICON_USER_ADMIN;
        } else if (isGroupAdmin && user.isSiteManager()) {
            return STATE_ICON_USER_GROUP_SITE;
        } else if (isGroupAdmin) {
            return STATE_ICON_USER_GROUPADMIN;
        } else if (user.isSiteManager()) {
            return STATE_ICON_USER_ADMINSITE;
        } else {
            return STATE_ICON_USER_NORMAL;
        }
    }

    public UserTypeIcon(User user, boolean isGroupAdmin) {
        // getUserIcon is static so it can run inside the super() call.
        super(getUserIcon(user, isGroupAdmin), CollabReusable.getContextPath());
        setEncodedTitle(getUserIconText(user, isGroupAdmin));
    }

    private final String getUserIconText(User user, boolean isGroupAdmin) {
        if (!user.isActive()) {
            return "Disabled";
        } else if (user.isAdministrator()) {
            return "Administrator";
        } else if (isGroupAdmin && user.isSiteManager()) {
            return "Group Administor and Site manager";
        } else if (isGroupAdmin) {
            return "Group Administrator";
        } else if (user.isSiteManager()) {
            return "Site manager";
        } else {
            return "Regular User";
        }
    }
}
