/*
 * GWT widget, built by UiBinder, that shows the template-checklist select with add and done
 * buttons. It forwards add clicks to the presenter set through setPresenter and shows the
 * presenter's reasons for a disabled add button as its title.
 */
package com.welvitro.ccollab.webclient.reviewsummary.checklists.add;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;
import com.welvitro.ccollab.webclient.common.custominput.CustomValueListBox;

public class AddChecklistsViewImpl extends Composite implements IAddChecklistsView {
    private static AddChecklistsViewImplUiBinder uiBinder = GWT.create(AddChecklistsViewImplUiBinder.class);
    @UiField
    IStyle style;
    @UiField
    CustomValueListBox<ITemplateChecklist> templateChecklistSelect;
    @UiField
    Button addButton;
    @UiField
    Button doneButton;
    /**
     * Set by the activity in start and cleared in onStop; add clicks are passed straight to it, so
     * they need it set.
     */
    private AddChecklistsActivity presenter;

    public AddChecklistsViewImpl() {
        initWidget(uiBinder.createAndBindUi(this));
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        templateChecklistSelect.ensureDebugId(baseID + ".templateChecklistSelect");
        addButton.ensureDebugId(baseID + ".addButton");
        doneButton.ensureDebugId(baseID + ".doneButton");
    }

    @Override
    public void setPresenter(AddChecklistsActivity presenter) {
        this.presenter = presenter;
    }

    @Override
    public CustomValueListBox<ITemplateChecklist> getTemplateChecklistSelect() {
        return templateChecklistSelect;
    }

    @Override
    public void setWhyNotAllowedToModify(String whyNot) {
        // The select is enabled only when whyNot is null; unlike setAddButtonEnabled, an empty
        // string here still disables it.
        templateChecklistSelect.setEnabled(whyNot == null);
    }

    @Override
    public void setAddButtonEnabled(String whyNot) {
        // A null or empty reason enables the button with the "Add Checklist" title; any other text
        // disables it and becomes the tooltip, e.g. "Select Checklist".
        if (Strings.isNullOrEmpty(whyNot)) {
            addButton.setEnabled(true);
            addButton.setTitle("Add Checklist");
        } else {
            addButton.setEnabled(false);
            addButton.setTitle(whyNot);
        }
    }

    @UiHandler("addButton")
    void onAddButtonClick(ClickEvent event) {
        presenter.addButtonClicked();
    }

    @Override
    public Button getDoneButton() {
        return doneButton;
    }

    interface IStyle extends CssResource {
    }

    interface AddChecklistsViewImplUiBinder extends UiBinder<Widget, AddChecklistsViewImpl> {
    }
}
