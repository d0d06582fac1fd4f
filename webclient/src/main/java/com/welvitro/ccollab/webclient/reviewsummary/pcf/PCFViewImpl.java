/*
 * Binds a section holding a read-only CellTable and an editable StyledGrid, with Edit and Done
 * buttons. Switching edit mode shows exactly one of the two tables, and a non-empty reason
 * disables the Edit button and shows the reason as its tooltip.
 */
package com.welvitro.ccollab.webclient.reviewsummary.pcf;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.cell.CellTableWrapper;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldTargetViewImpl;

public class PCFViewImpl extends FieldTargetViewImpl implements IPCFView {

    interface PCFViewImplUiBinder extends UiBinder<Widget, PCFViewImpl> {
    }

    @UiField
    Section container;

    @UiField
    Button editButton;

    @UiField
    Button doneButton;

    /**
     * provided=true makes UiBinder use this instance, and a page size of Integer.MAX_VALUE puts
     * every participant on one page.
     */
    @UiField(provided=true)
    CellTable tableForRead = new CellTable(Integer.MAX_VALUE);

    @UiField
    StyledGrid tableForEdit;

    private static PCFViewImplUiBinder uiBinder = GWT.create(PCFViewImplUiBinder.class);
    private PCFActivity presenter;

    /**
     * The table can only be configured after createAndBindUi has run. Selection, keyboard
     * selection and the hover check are turned off, and the Name column is added first.
     */
    private PCFViewImpl() {
        initWidget(uiBinder.createAndBindUi(this));

        tableForRead.setSelectionModel(null);
        tableForRead.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
        tableForRead.setSkipRowHoverCheck(true);
        PCFActivity.configureTable(getTableForRead());
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);

        // Child debug ids extend the base id with a fixed suffix, such as "<base>.tableForRead".
        tableForRead.ensureDebugId(baseID + ".tableForRead");
        editButton.ensureDebugId(baseID + ".editButton");
        doneButton.ensureDebugId(baseID + ".doneButton");
        tableForEdit.ensureDebugId(baseID + ".tableForEdit");
    }

    @Override
    protected Section getContainer() {
        return container;
    }

    @Override
    protected Button getEditButton() {
        return editButton;
    }

    @Override
    protected String getEditButtonTitle() {
        return "Edit custom fields";
    }

    @Override
    protected Button getDoneButton() {
        return doneButton;
    }

    @Override
    public StyledGrid getTableForEdit() {
        return tableForEdit;
    }

    @Override
    public void setPresenter(PCFActivity presenter) {
        super.setPresenter(presenter);
        this.presenter = presenter;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <T> IsCellTable<T> getTableForRead() {
        return CellTableWrapper.create(tableForRead);
    }

    @Override
    public void setEditable(boolean editEnabled, boolean clickEditButton) {
        tableForEdit.setVisible(editEnabled);
        tableForRead.setVisible(!editEnabled);

        super.setEditable(editEnabled, clickEditButton);
    }

    @Override
    public void setWhyNotAllowedToModify(String whyNot) {
        // A null or empty reason enables the button and clears the tooltip; any other text
        // disables it and becomes the tooltip.
        boolean enabled = Strings.isNullOrEmpty(whyNot);
        editButton.setEnabled(enabled);
        editButton.setTitle(enabled ? "" : whyNot);
    }
}
