/*
 * Base GWT view for a tabbed section holding one or more edit grids. It keeps each grid's first
 * column width right through WebClientUtils.autoFixFirstColumnWidth, with at most one pending fix
 * per grid and only while the container is open. A fix is requested after fields are added or
 * shown, after the container opens and after each mode switch. setPresenter wires the edit and
 * done buttons; they toggle between the view and edit style names and call
 * FieldTargetTabbedActivity.onEditModeEnabled when edit mode starts.
 */
package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.webclient.common.ICustomFieldStyle;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.collections.ClosureReturn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class FieldTargetTabbedViewImpl extends Composite implements IFieldTargetTabbedView {

    protected static final int TITLE_COLUMN = 0;
    protected static final int VALUE_COLUMN = 1;

    private static final Logger LOGGER = Logger.getLogger(FieldTargetTabbedViewImpl.class.getName());

    private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);
    private static final ICustomFieldStyle STYLE = COMMON_RESOURCES.customFieldStyle();

    static {
        COMMON_RESOURCES.style().ensureInjected();
        STYLE.ensureInjected();
    }

    private FieldTargetTabbedActivity presenter;

    /**
     * Starts false, matching the view-mode style name that initWidget adds.
     */
    private boolean editEnabled = false;

    /**
     * Holds, per table, whether a column-width fix is pending. While it reads true, further resize
     * requests for that table are dropped.
     */
    private final Map<StyledGrid, ClosureReturn<Boolean>> resizeScheduled = new HashMap<>();

    protected abstract Section getContainer();

    protected abstract Button getEditButton();

    protected abstract String getEditButtonTitle();

    protected abstract List<Button> getDoneButtons();

    @Override
    protected void initWidget(Widget widget) {
        super.initWidget(widget);

        addStyleName(COMMON_RESOURCES.style().sectionViewMode());
    }

    protected void scheduleResize() {
        getTablesForEdit().forEach(table -> scheduleResize(table));
    }
    
    /**
     * Skipped while the container is closed; the open handler asks again later. A grid with no
     * entry counts as idle, so the first request while open starts a fix. Later requests are
     * dropped while the stored flag for that grid reads true.
     */
    protected void scheduleResize(StyledGrid tableForEdit ) {
        if (!getContainer().isOpen()) {
            return;
        }

        if (!resizeScheduled.getOrDefault(tableForEdit, ClosureReturn.create(false)).get()) {
            resizeScheduled.put(tableForEdit, WebClientUtils.autoFixFirstColumnWidth(tableForEdit));
        }
    }

    /**
     * Sets fixed table layout on every grid, requests an initial resize and adds open and click
     * handlers. Each call adds the handlers again, so it is meant to run once per view. Edit and
     * done clicks pass true for clickEditButton.
     */
    @Override
    public void setPresenter(FieldTargetTabbedActivity presenter) {
        this.presenter = presenter;

        for (StyledGrid tableForEdit : getTablesForEdit()) {
            tableForEdit.getElement().getStyle().setTableLayout(Style.TableLayout.FIXED);
        }
        
        scheduleResize();

        getContainer().addOpenHandler(new OpenHandler<DisclosurePanel>() {
            @Override
            public void onOpen(OpenEvent<DisclosurePanel> event) {
                scheduleResize();
            }
        });
        getEditButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                setEditable(true, true);
            }
        });

        getDoneButtons().forEach(doneButton -> doneButton.addClickHandler(event -> setEditable(false, true)));
    }

    @Override
    public ICustomFieldView addCustomField(
        final StyledGrid tableForEdit,
        ICustomField field,
        IHtmlLinkifier linkifier,
        IAsyncContext linkifyContext,
        CustomFieldLayout layout,
        boolean isAllowToModify,
        int startColumnIndex) {
        // The row index is the grid's current row count, so each field is appended below the
        // existing rows; showing or hiding the field later rescales only this grid.
        CustomFieldViewImpl customFieldView = new CustomFieldViewImpl(tableForEdit, field, linkifier, linkifyContext, layout, tableForEdit.getRowCount(), isAllowToModify,
            startColumnIndex) {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                scheduleResize(tableForEdit);
            }
        };
        scheduleResize(tableForEdit);
        return customFieldView;
    }

    @Override
    public boolean isEditable() {
        return editEnabled;
    }

    @Override
    public void setEditable(final boolean editEnabled, boolean clickEditButton) {
        // A request for the mode already in effect does nothing, so the presenter callback and the
        // style changes happen only on a real switch.
        if (this.editEnabled == editEnabled) {
            return;
        }

        // Run through WebClientUtils.preserveScroll on this view's element. When entering edit
        // mode the presenter is told first; then both style names flip, the grids rescale, and the
        // flag is updated last.
        Runnable runnableElement = new Runnable() {
            public void run() {
                if (editEnabled) {
                    if (presenter != null) {
                        presenter.onEditModeEnabled();
                    }
                }

                setStyleName(COMMON_RESOURCES.style().sectionEditMode(), editEnabled);
                setStyleName(COMMON_RESOURCES.style().sectionViewMode(), !editEnabled);
                scheduleResize();
                FieldTargetTabbedViewImpl.this.editEnabled = editEnabled;
            }
        };

        WebClientUtils.preserveScroll(runnableElement, getElement());
    }

    @Override
    public boolean isDoneEnabled() {
        // Reads only the first done button and relies on setDoneEnabled keeping all of them in the
        // same state; an empty button list makes get(0) throw.
        return getDoneButtons().get(0).isEnabled();
    }

    @Override
    public void setDoneEnabled(boolean doneEnabled) {
        getDoneButtons().forEach(doneButton -> doneButton.setEnabled(doneEnabled));
    }

    @Override
    public void setWhyNotAllowedToModifyIgnoreCompleted(String whyNot) {
        Button editButton = getEditButton();
        // A null or empty reason enables the edit button with its normal title; any other text
        // disables the button and shows the reason as its title tooltip.
        if (Strings.isNullOrEmpty(whyNot)) {
            editButton.setEnabled(true);
            editButton.setTitle(getEditButtonTitle());
        } else {
            editButton.setEnabled(false);
            editButton.setTitle(whyNot);
        }
    }

}
