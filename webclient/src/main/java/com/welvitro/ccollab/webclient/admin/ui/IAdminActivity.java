/*
 * Extends the GWT activity with the calls the admin view makes: reading the settings manager and
 * reporting a newly selected group.
 */
package com.welvitro.ccollab.webclient.admin.ui;

import com.google.gwt.activity.shared.Activity;
import com.welvitro.ccollab.webclient.admin.ISettingsGroup;
import com.welvitro.ccollab.webclient.admin.ISettingsManager;

public interface IAdminActivity extends Activity {

    ISettingsManager getSettingsManager();
    void onSettingsGroupChanged(ISettingsGroup settingsGroup);

}
