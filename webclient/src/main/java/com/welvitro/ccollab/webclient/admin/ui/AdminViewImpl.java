/*
 * Builds the admin page widget from its UiBinder template, creating the settings group list itself
 * so it can be configured first. The list uses a single selection model, and each non-null
 * selection is forwarded to the activity given through setActivity, so the list reaches the
 * activity only by selection. The getters hand the bound widgets to the activity, which fills and
 * clears them.
 */
package com.welvitro.ccollab.webclient.admin.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SingleSelectionModel;
import com.welvitro.ccollab.webclient.admin.ISettingsGroup;
import com.welvitro.ccollab.webclient.admin.SettingsGroupCell;
import com.welvitro.ccollab.webclient.common.CellListResource;

public class AdminViewImpl extends Composite implements IAdminView {

    interface AdminViewImplUiBinder extends UiBinder<Widget, AdminViewImpl> {}

    private static AdminViewImplUiBinder adminUiBinder = GWT.create(AdminViewImplUiBinder.class);

    private SingleSelectionModel<ISettingsGroup> selectionModel;

    @UiField(provided = true) CellList<ISettingsGroup> settingsGroupList;
    @UiField Label settingsGroupTitle;
    @UiField Label settingsGroupDescription;
    @UiField SimplePanel settingsGroupContent;

    private IAdminActivity activity;

    public AdminViewImpl() {
        // The list must exist before createAndBindUi because the field is marked provided, so the
        // binder uses the instance already assigned instead of creating one.
        createSettingsGroupList();
        initWidget(adminUiBinder.createAndBindUi(this));
    }

    private void createSettingsGroupList() {
        // Injecting the style before the list is built makes the list's CSS available, and
        // ensureInjected injects it only once.
        CellListResource.INSTANCE.cellListStyle().ensureInjected();
        settingsGroupList = new CellList<ISettingsGroup>(new SettingsGroupCell(),
                CellListResource.INSTANCE);
        // Keyboard selection is disabled, so moving through the list with keys does not change the
        // selected group.
        settingsGroupList.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);

        selectionModel = new SingleSelectionModel<ISettingsGroup>();
        settingsGroupList.setSelectionModel(selectionModel);

        selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
            @Override
            public void onSelectionChange(SelectionChangeEvent event) {
                final ISettingsGroup selectedSettingsGroup = selectionModel.getSelectedObject();
                // A null selection comes from clearing it, as when the activity deselects the old
                // group; those events are ignored, and so is any selection made before
                // setActivity.
                if (selectedSettingsGroup != null && activity != null) {
                    activity.onSettingsGroupChanged(selectedSettingsGroup);
                }
            }
        });
    }

    @Override
    public CellList<ISettingsGroup> getSettingsGroupList() {
        return settingsGroupList;
    }

    @Override
    public HasText getSettingsGroupsTitle() {
        return settingsGroupTitle;
    }

    @Override
    public HasText getSettingsGroupsDescription() {
        return settingsGroupDescription;
    }

    @Override
    public AcceptsOneWidget getSettingsGroupContent() {
        return settingsGroupContent;
    }

    @Override
    public void setActivity(IAdminActivity activity) {
        this.activity = activity;
    }
}
