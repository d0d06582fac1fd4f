/*
 * Keeps the registered settings groups and hands them out as a list, along with their count.
 */
package com.welvitro.ccollab.webclient.admin;

import java.util.List;

public interface ISettingsManager {

    void registerSettingsGroup(ISettingsGroup settingsGroup);
    int getSettingsGroupCount();

    List<ISettingsGroup> getSettingsGroups();
}
