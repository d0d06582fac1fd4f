/*
 * Builds the list of admin settings groups as soon as it is injected, choosing which groups to
 * register from the database dialect reported by the client system globals. Groups stay in
 * registration order. Callers get a copy of the list, so adding to or removing from a returned
 * list leaves the stored list unchanged.
 */
package com.welvitro.ccollab.webclient.admin;

import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.ClientSystemGlobalsProvider;
import com.welvitro.ccollab.webclient.CollabGinjector;
import com.welvitro.ccollab.webclient.admin.ui.search.SearchSettingsGroup;
import com.welvitro.ccollab.webclient.admin.ui.themes.WebUIThemeSettingsGroup;

import java.util.ArrayList;
import java.util.List;

public class SettingsManager implements ISettingsManager {

    private List<ISettingsGroup> settingsGroups;

    @Inject
    public SettingsManager(CollabGinjector injector) {
        settingsGroups = new ArrayList<ISettingsGroup>();

        ClientSystemGlobalsProvider systemGlobalsProvider = injector.getClientSystemGlobalsProvider();
        IUnversionedClientSystemGlobals systemGlobals = systemGlobalsProvider.get();
        DatabaseDialectType databaseDialectType = systemGlobals.getDatabaseDialectType();

        // The search settings group is registered only for the ORACLE dialect. With any other
        // dialect the list holds just the theme group; with ORACLE the order is search first, then
        // themes.
        if (databaseDialectType == DatabaseDialectType.ORACLE) {
            registerSettingsGroup(new SearchSettingsGroup());
        }

        registerSettingsGroup(new WebUIThemeSettingsGroup());
    }

    @Override
    public void registerSettingsGroup(ISettingsGroup settingsGroup) {
        settingsGroups.add(settingsGroup);
    }

    @Override
    public int getSettingsGroupCount() {
        return settingsGroups.size();
    }

    @Override
    public List<ISettingsGroup> getSettingsGroups() {
        return new ArrayList<ISettingsGroup>(settingsGroups);
    }
}
