/*
 * Builds the grid view for one custom field. The constructor stores its inputs and gives the
 * editing widget an element id. It then creates the title, revert icon, update spinner and error
 * widget, and places them in a row of the caller's grid according to the chosen layout. Later, the
 * row is looked up again from the widget, so visibility and removal follow it when other rows
 * shift. Value-change handlers share one lazily created HandlerManager with fireEvent. The tooltip
 * is rebuilt from a list of information strings whose ids stay stable. Subclasses supply the
 * concrete value getter and setter.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasBlurHandlers;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.CommonHtmlHelper;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.webclient.common.ICustomFieldStyle;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.error.ErrorWidget;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Base class for any common custom field control
 */
public abstract class AbstractCustomFieldViewImpl<W extends Widget & HasFocusHandlers & HasEnabled & HasBlurHandlers> implements ICustomFieldView {

    /**
     * Fields are assigned first because the three setup calls read them, and createControls must
     * run before composeControls places what it creates. The view is already in the grid when a
     * subclass constructor body starts, so subclasses attach their own handlers after this
     * returns.
     */
    protected AbstractCustomFieldViewImpl(Grid grid, ICustomField field, CustomFieldLayout layout, IHtmlLinkifier linkifier,
            IAsyncContext linkifyContext, W widget, String defaultValue, int startColumnIndex) {
        this.linkifier = linkifier;
        this.grid = grid;
        this.field = field;
        this.widget = widget;
        this.defaultValue = defaultValue;
        this.startColumnIndex = startColumnIndex;
        this.setWidgetId();
        this.createControls(linkifyContext);
        this.composeControls(grid, layout);
    }

    /**
     * The id is derived from the field title by CommonHtmlHelper; a null or empty result leaves
     * the widget with no id instead of a blank one.
     */
    private void setWidgetId() {
        String elementId = CommonHtmlHelper.getElementId(field.getTitle());
        if (Strings.isNullOrEmpty(elementId)) {
            return;
        }

        widget.getElement().setId(elementId);
    }

    /**
     * Create all controls for this custom field. Controls can be arranged in different layouts and which one to use - define it using {@link CustomFieldLayout}
     */
    private void createControls(IAsyncContext linkifyContext) {
        this.rootPanel = new FlowPanel();
        this.rootPanel.addStyleName(STYLE.customFieldRootPanel());

        this.widgetsPanel = new FlowPanel();
        this.titleHtml = CustomFieldHelper.generateCustomFieldNameField(field, linkifier, linkifyContext, STYLE);                
        this.widget.addStyleName(STYLE.customFieldControl());

        // The revert and update icons are plain labels drawn by icon CSS classes and start hidden;
        // callers show them through getRevertVisibility and getUpdateVisibility.
        this.revertIcon = new InlineLabel();
        this.revertIcon.setTitle(REVERT_ICON_TOOLTIP);
        this.revertIcon.addStyleName(REVERT_ICON_CLASS);
        this.revertIcon.addStyleName(STYLE.customFieldRevertIcon());
        this.revertIcon.addStyleName(COMMON_STYLE.floatRight());
        this.revertIcon.setVisible(false);

        this.updateIcon = new InlineLabel();
        this.updateIcon.setTitle(UPDATE_ICON_TOOLTIP);
        this.updateIcon.addStyleName(UPDATE_ICON_CLASS);
        this.updateIcon.addStyleName(STYLE.customFieldUpdateIcon());
        this.updateIcon.addStyleName(COMMON_STYLE.floatRight());
        this.updateIcon.setVisible(false);

        this.errorWidget = new ErrorWidget();
        this.errorWidget.addStyleName(STYLE.customFieldErrorWidget());
        this.errorWidget.setVisible(false);        
    }

    private void composeControls(Grid grid, CustomFieldLayout layout) {
        // The row is chosen once before dispatch, and the visitor then runs exactly one of the
        // three compose methods with that index.
        final int row = appendRow(grid, layout);

        layout.accept(new CustomFieldLayout.ICustomFieldLayoutVisitor<Void>() {
            @Override
            public Void visitHorizontal() {
                composeHorizontally(grid, row);
                return null;
            }

            @Override
            public Void visitVertical() {
                composeVertically(grid, row);
                return null;
            }

            @Override
            public Void visitInline() {
                composeInline(grid, row);
                return null;
            }
        });
    }

    /**
     * Puts the whole field into column 0: the title on top, then the widget with its icons, then
     * the error widget with its arrow pointing up.
     */
    private void composeVertically(Grid grid, int row) {
        final int widgetColumnIdx = 0;

        widgetsPanel.addStyleName(STYLE.customFieldControlBasePanel());
        widgetsPanel.add(widget);
        revertIcon.addStyleName(COMMON_STYLE.floatRight());
        revertIcon.addStyleName(COMMON_STYLE.displayInlineBlock());
        widgetsPanel.add(revertIcon);
        updateIcon.addStyleName(COMMON_STYLE.floatRight());
        updateIcon.addStyleName(COMMON_STYLE.displayInlineBlock());
        widgetsPanel.add(updateIcon);

        rootPanel.add(titleHtml);
        rootPanel.add(widgetsPanel);
        errorWidget.setArrowDirection(ErrorWidget.ArrowDirection.UP);
        errorWidget.setAllowWrapLine(true);
        errorWidget.setStretchToWidth(false);
        rootPanel.add(errorWidget);

        grid.setWidget(row, widgetColumnIdx, rootPanel);
    }

    /**
     * Splits the field over two cells: the title goes in column 0, and column 1 holds the widget,
     * its icons and an error widget. The error widget is floated right on the same line, its arrow
     * points left at the control and line wrapping is off.
     */
    private void composeHorizontally(Grid grid, int row) {
        final int titleColumnIdx = 0;
        final int widgetColumnIdx = 1;

        grid.setWidget(row, titleColumnIdx, titleHtml);
        widgetsPanel.addStyleName(STYLE.customFieldControlBasePanel());
        widgetsPanel.add(widget);
        revertIcon.addStyleName(COMMON_STYLE.floatRight());
        revertIcon.addStyleName(COMMON_STYLE.displayInlineBlock());
        widgetsPanel.add(revertIcon);
        updateIcon.addStyleName(COMMON_STYLE.floatRight());
        updateIcon.addStyleName(COMMON_STYLE.displayInlineBlock());
        widgetsPanel.add(updateIcon);
        errorWidget.setArrowDirection(ErrorWidget.ArrowDirection.LEFT);
        errorWidget.addStyleName(COMMON_STYLE.floatRight());
        errorWidget.setAllowWrapLine(false);
        errorWidget.setStretchToWidth(false);
        widgetsPanel.add(errorWidget);

        rootPanel.add(widgetsPanel);

        grid.setWidget(row, widgetColumnIdx, rootPanel);
    }

    /**
     * Only the widget panel and the error widget below it are placed; the title built in
     * createControls is not added in this layout.
     */
    private void composeInline(Grid grid, int row) {
        final int firstWidgetColumnIdx = startColumnIndex;

        widgetsPanel.addStyleName(STYLE.customFieldControlBasePanel());
        widgetsPanel.add(widget);
        revertIcon.addStyleName(COMMON_STYLE.floatRight());
        revertIcon.addStyleName(COMMON_STYLE.displayInlineBlock());
        widgetsPanel.add(revertIcon);
        updateIcon.addStyleName(COMMON_STYLE.floatRight());
        updateIcon.addStyleName(COMMON_STYLE.displayInlineBlock());
        widgetsPanel.add(updateIcon);

        errorWidget.setArrowDirection(ErrorWidget.ArrowDirection.UP);
        errorWidget.setAllowWrapLine(true);
        errorWidget.setStretchToWidth(false);

        rootPanel.add(widgetsPanel);
        rootPanel.add(errorWidget);

        // Takes the first empty cell from startColumnIndex onward, so inline fields sharing a row
        // line up left to right. For example, with four columns, startColumnIndex 1 and cells 1
        // and 2 taken, the panel goes into cell 3. If every cell is taken, the panel is not
        // placed.
        for (int i = firstWidgetColumnIdx; i < grid.getColumnCount(); i++) {
            if (grid.getWidget(row, i) == null) {
                grid.setWidget(row, i, rootPanel);
                return;
            }
        }
    }

    private int appendRow(Grid grid, CustomFieldLayout layout) {
        final int rowIdx;
        // Inline fields share an existing row, so the grid must already hold at least two rows;
        // with five rows the field lands in row 3.
        if (layout == CustomFieldLayout.INLINE) {
            // add to the row before the last one
            rowIdx = grid.getRowCount() - 2;
        } else {
            // Other layouts append a new row at the end, and insertRow returns its index, which
            // equals the old row count.
            rowIdx = grid.insertRow(grid.getRowCount());
        }

        HTMLTable.RowFormatter formatter = grid.getRowFormatter();

        formatter.addStyleName(rowIdx, layout.getStyleName());
        formatter.setVerticalAlign(rowIdx, HasVerticalAlignment.ALIGN_TOP);

        return rowIdx;
    }

    /**
     * The row is looked up from the widget each time rather than stored, because inserting or
     * removing other rows shifts indexes after construction.
     */
    private int findRow() {
        return StyledGrid.getRow(grid, widget);
    }

    /**
     * Joins the non-empty entries with newlines into the widget tooltip and skips slots cleared by
     * removeInformation. For example, a list of "a", null and "c" gives a two-line tooltip. Both
     * callers make sure informationList is non-null first.
     */
    private void updateWidgetInformation() {
        StringBuilder newInformationBuilder = new StringBuilder();
        for (String info : informationList) {
            if (Strings.isNullOrEmpty(info)) {
                continue;
            }

            if (newInformationBuilder.length() > 0) {
                newInformationBuilder.append('\n');
            }
            newInformationBuilder.append(info);
        }

        widget.setTitle(newInformationBuilder.toString());
    }

    // ICustomFieldView implementation

    @Override
    public void ensureDebugId(String baseID) {
        // Each part gets the base id plus a fixed suffix, so a base of "f" yields f.control,
        // f.revertIcon, f.updateIcon and f.errorIcon.
        widget.ensureDebugId(baseID + ".control");
        revertIcon.ensureDebugId(baseID + ".revertIcon");
        updateIcon.ensureDebugId(baseID + ".updateIcon");
        errorWidget.ensureDebugId(baseID + ".errorIcon");
    }

    @Override
    public void removeFromGrid() {
        int row = findRow();

        // Only a row index above 0 is removed, so a field in the grid's first row, or a negative
        // lookup result, leaves the grid unchanged.
        if (row > 0) {
            grid.removeRow(row);
        }
    }

    @Override
    public HasClickHandlers getRevertClickHandlers() {
        return revertIcon;
    }

    @Override
    public HasVisibility getRevertVisibility() {
        return revertIcon;
    }

    @Override
    public HasVisibility getUpdateVisibility() {
        return updateIcon;
    }

    @Override
    public ErrorWidget getErrorWidget() {
        return errorWidget;
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Set<String>> handler) {
        // The manager is created on first use and shared with fireEvent, so handlers added here
        // receive events fired through this view.
        if (handlerManager == null) {
            handlerManager = new HandlerManager(this);
        }
        return handlerManager.addHandler(ValueChangeEvent.getType(), handler);
    }

    @Override
    public void setValue(Set<String> newValue, boolean fireEvents) {
        // The old value is read before the update because fireIfNotEqual compares it with the new
        // one and fires nothing when they are equal.
        Set<String> oldValue = getValue();
        setValue(newValue);
        if (fireEvents) {
            ValueChangeEvent.fireIfNotEqual(this, oldValue, newValue);
        }
    }

    @Override
    public boolean isVisible() {
        int row = findRow();
        // -1 means the widget sits in no row, which counts as hidden; otherwise the row formatter
        // reports the row's visibility.
        if (row == -1) {
            return false;
        }

        return grid.getRowFormatter().isVisible(findRow());
    }

    @Override
    public void setVisible(boolean visible) {
        int row = findRow();
        // As in removeFromGrid, a row index of 0 or below is ignored, so a field in the first grid
        // row cannot be hidden here.
        if (row > 0) {
            grid.getRowFormatter().setVisible(findRow(), visible);
        }
    }

    @Override
    public void fireEvent(GwtEvent<?> event) {
        // Creating the manager here lets events be fired before any handler exists; with no
        // handlers registered, nothing receives them.
        if (handlerManager == null) {
            handlerManager = new HandlerManager(this);
        }
        handlerManager.fireEvent(event);
    }

    @Override
    public HandlerRegistration addFocusHandler(FocusHandler handler) {
        return widget.addFocusHandler(handler);
    }

    @Override
    public HandlerRegistration addBlurHandler(BlurHandler handler) {
        return widget.addBlurHandler(handler);
    }

    @Override
    public boolean isEnabled() {
        return widget.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        widget.setEnabled(enabled);

    }

    @Override
    public boolean isKeyboardInput() {
        return false;
    }

    @Override
    public int addInformation(String information) {
        // Null or empty text is not stored and returns -1, an id that removeInformation ignores.
        if (Strings.isNullOrEmpty(information)) {
            return -1;
        }

        if (informationList == null) {
            informationList = new ArrayList<String>();
        }

        // The returned id is the entry's list index. It stays valid because removal sets the slot
        // to null rather than shrinking the list, so later ids never shift.
        int informationIdx = informationList.size();
        informationList.add(information);

        updateWidgetInformation();

        return informationIdx;
    }

    @Override
    public void removeInformation(int informationId) {
        // Negative or out-of-range ids are ignored, and clearing an already cleared slot just
        // rebuilds the same tooltip.
        if (informationList == null || informationId < 0 || informationId >= informationList.size()) {
            return;
        }

        informationList.set(informationId, null);
        updateWidgetInformation();
    }

    private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);
    private static final ICustomFieldStyle STYLE = COMMON_RESOURCES.customFieldStyle();
    private static final IWebclientStyle COMMON_STYLE;
    static {
        STYLE.ensureInjected();

        COMMON_STYLE = COMMON_RESOURCES.style();
        COMMON_STYLE.ensureInjected();
    }

    private static final String REVERT_ICON_CLASS = "fa fa-undo";
    private static final String UPDATE_ICON_CLASS = "fa fa-spinner fa-pulse fa-3x fa-fw";
    private static final String REVERT_ICON_TOOLTIP = "Revert changes";
    private static final String UPDATE_ICON_TOOLTIP = "Updating...";

    protected final W widget;

    protected final String defaultValue;

    private final ICustomField field;

    private final IHtmlLinkifier linkifier;

    private final Grid grid;

    private HandlerManager handlerManager;

    private FlowPanel rootPanel;

    private FlowPanel widgetsPanel;

    private HTML titleHtml;

    private InlineLabel revertIcon;

    private InlineLabel updateIcon;

    private ErrorWidget errorWidget;

    /**
     * Null until the first non-empty information is added; removed entries remain as null slots.
     */
    private List<String> informationList;

    /**
     * Read only by the inline layout, as the first column searched for a free cell.
     */
    private int startColumnIndex;
}
