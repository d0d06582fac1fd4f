/*
 * Base GWT view for a section with a single edit grid and one edit and one done button. The grid
 * has the title in column 0 and the value in column 1. initWidget prepares the grid and wires the
 * buttons and the container's open handler, so the abstract getters must already return their
 * widgets when a subclass calls it. Column width is kept right by at most one pending
 * WebClientUtils.autoFixFirstColumnWidth call at a time, and edit mode is toggled through style
 * names with a callback to FieldTargetActivity.onEditModeEnabled.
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

import java.util.logging.Logger;

public abstract class FieldTargetViewImpl extends Composite implements IFieldTargetView {

    /**
     * Column indexes in the edit grid; addCustomField without a start column places values at
     * VALUE_COLUMN.
     */
    protected static final int TITLE_COLUMN = 0;
    protected static final int VALUE_COLUMN = 1;

    private static final Logger LOGGER = Logger.getLogger(FieldTargetViewImpl.class.getName());

    private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);
    private static final ICustomFieldStyle STYLE = COMMON_RESOURCES.customFieldStyle();

    static {
        COMMON_RESOURCES.style().ensureInjected();
        STYLE.ensureInjected();
    }

    private FieldTargetActivity presenter;

    private boolean editEnabled = false;

    /**
     * Pending flag returned by the last width fix. It starts false, so the first request while the
     * container is open runs a fix; while it reads true, later requests are dropped.
     */
    private ClosureReturn<Boolean> resizeScheduled = ClosureReturn.create(false);

    protected abstract Section getContainer();

    protected abstract StyledGrid getTableForEdit();

    protected abstract Button getEditButton();

    protected abstract String getEditButtonTitle();

    protected abstract Button getDoneButton();

    /**
     * Widens the grid to at least two columns so both column indexes exist: a one-column grid
     * becomes two, while three columns are left as they are. With fixed table layout the browser
     * takes column widths from the widths that are set, not from cell content.
     */
    @Override
    protected void initWidget(Widget widget) {
        super.initWidget(widget);

        addStyleName(COMMON_RESOURCES.style().sectionViewMode());
        StyledGrid tableForEdit = getTableForEdit();
        if (tableForEdit.getColumnCount() < 2) {
            tableForEdit.resizeColumns(2);
        }

        tableForEdit.getElement().getStyle().setTableLayout(Style.TableLayout.FIXED);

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
        getDoneButton().addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                setEditable(false, true);
            }
        });
    }

    /**
     * Does nothing while the container is closed; the open handler retries once it opens.
     */
    protected void scheduleResize() {
        if (!getContainer().isOpen()) {
            return;
        }

        if (!resizeScheduled.get()) {
            resizeScheduled = WebClientUtils.autoFixFirstColumnWidth(getTableForEdit());
        }
    }

    /**
     * Only stores the presenter. The buttons are wired in initWidget, so a click before this call
     * switches modes without notifying any presenter.
     */
    @Override
    public void setPresenter(FieldTargetActivity presenter) {
        this.presenter = presenter;
    }

    /**
     * Finds the grid row that contains the widget and shows or hides that whole row.
     */
    protected void setWidgetRowVisibility(Widget widget, boolean visible) {
        StyledGrid tableForEdit = getTableForEdit();
        int row = StyledGrid.getRow(tableForEdit, widget);
        tableForEdit.getRowFormatter().setVisible(row, visible);
    }

    @Override
    public ICustomFieldView addCustomField(ICustomField field, IHtmlLinkifier linkifier, IAsyncContext linkifyContext, CustomFieldLayout layout, boolean isAllowToModify) {
        return addCustomField(field, linkifier, linkifyContext, layout, isAllowToModify, VALUE_COLUMN);
    }

    @Override
    public ICustomFieldView addCustomField(ICustomField field, IHtmlLinkifier linkifier, IAsyncContext linkifyContext, CustomFieldLayout layout, boolean isAllowToModify, int startColumnIndex) {
        // Each field is appended at the grid's current row count, and showing or hiding it later
        // requests another width fix.
        CustomFieldViewImpl customFieldViewImpl = new CustomFieldViewImpl(getTableForEdit(), field, linkifier, linkifyContext, layout, getTableForEdit().getRowCount(), isAllowToModify, startColumnIndex) {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                scheduleResize();
            }
        };
        scheduleResize();
        return customFieldViewImpl;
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
        // mode the presenter is told first; then both style names flip, the grid rescales, and the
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
                FieldTargetViewImpl.this.editEnabled = editEnabled;
            }
        };

        WebClientUtils.preserveScroll(runnableElement, getElement());
    }

    @Override
    public boolean isDoneEnabled() {
        return getDoneButton().isEnabled();
    }

    @Override
    public void setDoneEnabled(boolean doneEnabled) {
        getDoneButton().setEnabled(doneEnabled);
    }

    @Override
    public void setWhyNotAllowedToModify(String whyNot) {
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
