/*
 * Builds the remote system links section from a UiBinder template: a header section, an item count
 * label, an add subview, an edit button and a cell table whose first three columns are set up
 * here. The activity fills the table through the wrapper from getTable and drives the texts and
 * the mode. The only path back to the activity is the edit button, which asks the presenter to
 * enter edit mode.
 */
package com.welvitro.ccollab.webclient.reviewsummary.workitems;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.cell.CellTableWrapper;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.add.AddRemoteSystemItemsViewImpl;

public class RemoteSystemItemsViewImpl extends Composite implements IRemoteSystemItemsView
{

    interface RemoteSystemItemsViewImplUiBinder extends UiBinder<Widget, RemoteSystemItemsViewImpl>
    {
    }

    private static final RemoteSystemItemsViewImplUiBinder uiBinder = GWT.create(RemoteSystemItemsViewImplUiBinder.class);
    private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);
    /**
     * Injects the shared stylesheet once, when the class loads, so the mode style names used below
     * take effect.
     */
    static
    {
        COMMON_RESOURCES.style().ensureInjected();
    }

    /**
     * Created here rather than by the template (provided = true); a page size of Integer.MAX_VALUE
     * shows every row on one page.
     */
    @UiField(provided = true)
    CellTable table = new CellTable(Integer.MAX_VALUE);

    @UiField
    Section section;

    @UiField
    InlineLabel workItemCount;

    @UiField
    AddRemoteSystemItemsViewImpl add;

    @UiField
    Button editButton;

    private RemoteSystemItemsActivity presenter;

    public RemoteSystemItemsViewImpl()
    {
        initWidget(uiBinder.createAndBindUi(this));
        // Rows can't be selected or navigated by keyboard, and row hover checks are skipped.
        table.setSelectionModel(null);
        table.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
        table.setSkipRowHoverCheck(true);
        RemoteSystemItemsActivity.configureTable(getTable());
    }

    @Override
    protected void onEnsureDebugId(String baseID)
    {
        super.onEnsureDebugId(baseID);
        // Child ids extend the base id, so a base of remote gives remote.table, remote.section and
        // remote.editButton.
        table.ensureDebugId(baseID + "." + "table");
        section.ensureDebugId(baseID + "." + "section");
        editButton.ensureDebugId(baseID + "." + "editButton");
    }

    @Override
    public AddRemoteSystemItemsViewImpl getAddView()
    {
        return add;
    }

    /**
     * Because the CellTable is raw, the wrapper can be typed with whatever row type the caller
     * asks for.
     */
    public final <T> IsCellTable<T> getTable()
    {
        return CellTableWrapper.create(table);
    }

    @Override
    public void setPresenter(RemoteSystemItemsActivity presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void setTitle(String title)
    {
        section.setText(title);
    }

    @Override
    public void setEmptyText(String text)
    {
        table.setEmptyTableWidget(new Label(text));
    }

    @Override
    public void setWorkItemCount(String text)
    {
        workItemCount.setText(text);
    }

    @Override
    public void setEditMode(boolean edit)
    {
        // The two style names are set as opposites, so exactly one of them is on the widget after
        // each call.
        setStyleName(COMMON_RESOURCES.style().sectionEditMode(), edit);
        setStyleName(COMMON_RESOURCES.style().sectionViewMode(), !edit);
    }

    @UiHandler("editButton")
    void onEditButtonClick(ClickEvent event)
    {
        // Relies on the presenter that the activity's start sets; onStop sets it back to null.
        presenter.setEditMode(true);
    }

    @Override
    public void setWhyNotAllowedToModify(String whyNot)
    {
        // A null or empty reason enables the button with no tooltip; any other reason disables it
        // and becomes its tooltip.
        boolean enabled = Strings.isNullOrEmpty(whyNot);
        editButton.setEnabled(enabled);
        editButton.setTitle(enabled ? "" : whyNot);
    }
}
