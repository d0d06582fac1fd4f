/*
 * Builds an icon for a user's seat kind: a floating seat gets the logged-in image and title, a
 * fixed seat gets the work image and the active title, and any other user gets null for both.
 */
package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.User;

public class UserActivityIcon extends Icon {
    private static final String TITLE_ACTIVE_USER = "Active User";
    private static final String TITLE_LOGGED_IN = "Logged In";

    public static final IconImage STATE_ICON_USER_LOGGEDIN = IconImage.LOGGED_IN;
    public static final IconImage STATE_ICON_USER_ACTIVE = IconImage.WORK;

    public UserActivityIcon(User user) {
        super(getIconImage(user), CollabReusable.getContextPath());
        setEncodedTitle(getTitle(user));
    }

    private String getTitle(User user) {
        if (user.isFloatingSeat()) {
            return TITLE_LOGGED_IN;
        } else if (user.isFixedSeat()) {
            return TITLE_ACTIVE_USER;
        }
        return null;
    }

    /**
     * Static because it runs inside the super() call, before the instance exists.
     */
    private static IconImage getIconImage(User user) {
        if (user.isFloatingSeat()) {
            return STATE_ICON_USER_LOGGEDIN;
        } else if (user.isFixedSeat()) {
            return STATE_ICON_USER_ACTIVE;
        }
        return null;
    }

}
