/*
 * Icon for a group: the ADMIN, ALL_USERS and SYNC types all use the GROUP image and differ only in
 * title text, while any other type throws a RuntimeException.
 */
package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.GroupDescription;

public class GroupTypeIcon extends Icon {
  public final static IconImage STATE_ICON_GROUP_ADMIN= IconImage.GROUP;

  public GroupTypeIcon(GroupDescription group) {
    super(getGroupIcon(group), CollabReusable.getContextPath());
    // getGroupIconText reads only its argument, so calling it from the constructor after super is
    // fine.
    setEncodedTitle(getGroupIconText(group));
  }

  private static IconImage getGroupIcon(GroupDescription group) {
    switch( group.getType() ) {
      case ADMIN:
        return STATE_ICON_GROUP_ADMIN;
      case ALL_USERS:
        return STATE_ICON_GROUP_ADMIN;
      case SYNC:
        return STATE_ICON_GROUP_ADMIN;
      default:
        // Both switches throw for a type they do not list, so a new group type must be added to
        // each.
        throw new RuntimeException("Unrecognized group type: " + group.getType());
    }
  }

  private String getGroupIconText(GroupDescription group) {
    switch( group.getType() ) {
      case ADMIN:
        return "Normal";
      case ALL_USERS:
        return "Built-in";
      case SYNC:
        return "Synched";
      default:
        throw new RuntimeException("Unrecognized group type: " + group.getType());
    }
  }
}
