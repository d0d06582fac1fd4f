/*
 * Drives the admin page. It shows the view, fills its list with the settings groups and selects
 * the first group, which reaches onSettingsGroupChanged through the view's selection handler. That
 * method updates the title and description, stops the current group's activity and starts the
 * chosen group's activity in the view's content panel, using the event bus saved at start. Only
 * one group activity runs at a time, and mayStop and onStop are passed on to it.
 */
package com.welvitro.ccollab.webclient.admin.ui;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.activity.shared.Activity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.welvitro.ccollab.webclient.admin.ISettingsGroup;
import com.welvitro.ccollab.webclient.admin.ISettingsManager;

import java.util.List;

public class AdminActivity extends AbstractActivity implements IAdminActivity {

    private final IAdminView view;
    private final ISettingsManager settingsManager;
    private EventBus eventBus;

    private ISettingsGroup settingsGroup;
    private Activity settingsGroupActivity;

    @Inject
    public AdminActivity(IAdminView view, ISettingsManager settingsManager) {
        this.view = view;
        this.settingsManager = settingsManager;
    }

    @Override
    public void start(AcceptsOneWidget panel, EventBus eventBus) {
        showView(panel);

        // The bus is stored before presentData runs because selecting the first group leads to
        // startSettingsGroupActivity, which hands this bus on.
        this.eventBus = eventBus;

        presentData();
    }

    private void showView(AcceptsOneWidget panel) {
        view.setActivity(this);
        panel.setWidget(view);
    }

    private void presentData() {
        List<ISettingsGroup> settingsGroups = settingsManager.getSettingsGroups();
        view.getSettingsGroupList().setRowCount(settingsGroups.size(), true);
        view.getSettingsGroupList().setRowData(0, settingsGroups);

        // With no groups nothing is selected, so no group activity starts and mayStop returns
        // null.
        if (settingsGroups.size() > 0) {
            view.getSettingsGroupList().getSelectionModel().setSelected(settingsGroups.get(0), true);
        }
    }

    @Override
    public String mayStop() {
        if (settingsGroupActivity != null) {
            // Whether leaving the page raises a warning depends only on the running group
            // activity; with none running, null means no warning.
            return settingsGroupActivity.mayStop();
        }
        return null; 
    }

    @Override
    public void onStop() {
        stopSettingsGroupActivity();
    }

    @Override
    public ISettingsManager getSettingsManager() {
        return settingsManager;
    }

    @Override
    public void onSettingsGroupChanged(ISettingsGroup settingsGroup) {
        view.getSettingsGroupsTitle().setText(settingsGroup.getTitle());
        view.getSettingsGroupsDescription().setText(settingsGroup.getDescription());

        stopSettingsGroupActivity();
        startSettingsGroupActivity(settingsGroup);
    }

    private void startSettingsGroupActivity(ISettingsGroup settingsGroup) {
        this.settingsGroup = settingsGroup;
        settingsGroupActivity = settingsGroup.getActivity();
        settingsGroupActivity.start(view.getSettingsGroupContent(), eventBus);
    }

    private void stopSettingsGroupActivity() {
        if (settingsGroupActivity != null) {
            view.getSettingsGroupContent().setWidget(null);
            // Deselection uses settingsGroup before it is cleared, because the model needs the old
            // object. The nulls set afterwards let mayStop and a later stop skip a group that has
            // already stopped.
            view.getSettingsGroupList().getSelectionModel().setSelected(settingsGroup, false);
            settingsGroup = null;
            settingsGroupActivity.onStop();
            settingsGroupActivity = null;
        }
    }
}
