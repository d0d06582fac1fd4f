/*
 * Gives the activity access to the admin page's parts: the group list, the title and description
 * text, the panel where the selected group's activity puts its widget, and the link back to the
 * activity.
 */
package com.welvitro.ccollab.webclient.admin.ui;

import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.admin.ISettingsGroup;

public interface IAdminView extends IsWidget {

    CellList<ISettingsGroup> getSettingsGroupList();
    HasText getSettingsGroupsTitle();
    HasText getSettingsGroupsDescription();
    AcceptsOneWidget getSettingsGroupContent();

    void setActivity(IAdminActivity activity);
}
