/*
 * Composite implementing IFieldView: a flow panel holding a label, one input supplied through
 * UiBinder's input child tag, and revert, update and error indicators. The constructor builds the
 * label and the hidden indicators. setInput inserts the input between the label and the indicators
 * and picks stretchable or non-stretchable styling. Information strings are kept in an indexed
 * list whose non-empty entries are joined into the input's title. setInput must run before
 * setEditable, onEnsureDebugId or addInformation, which all dereference input.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.ICustomFieldStyle;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.error.ErrorWidget;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldView;

import java.util.ArrayList;
import java.util.List;

class FieldWidget<I extends Widget> extends Composite implements IFieldView<I> {

    private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);
    private static final IWebclientStyle COMMON_STYLE = COMMON_RESOURCES.style();
    private static final ICustomFieldStyle CUSTOM_FIELD_STYLE = COMMON_RESOURCES.customFieldStyle();
    /**
     * Font Awesome class names, applied as-is alongside the generated CSS resource classes.
     */
    private static final String REVERT_ICON_CLASS = "fa fa-undo";
    private static final String UPDATE_ICON_CLASS = "fa fa-spinner fa-pulse fa-3x fa-fw";
    private static final String REVERT_ICON_TOOLTIP = "Revert changes";
    private static final String UPDATE_ICON_TOOLTIP = "Updating...";

    static {
        // ensureInjected adds the CSS resources' styles to the page when the class loads, so the
        // generated class names used below take effect.
        COMMON_STYLE.ensureInjected();
        CUSTOM_FIELD_STYLE.ensureInjected();
    }

    private HTML label = new HTML();
    private I input;
    private InlineLabel revertIcon;
    private InlineLabel updateIcon;
    private ErrorWidget errorWidget;
    private FlowPanel container;
    /**
     * Created lazily by addInformation. List indexes are the ids it hands out, and removed entries
     * stay in place as null.
     */
    private List<String> informationList;

    public FieldWidget() {
        label.addStyleName(COMMON_STYLE.sectionViewElement());
        revertIcon = new InlineLabel();
        revertIcon.setTitle(REVERT_ICON_TOOLTIP);
        revertIcon.addStyleName(REVERT_ICON_CLASS);
        revertIcon.addStyleName(CUSTOM_FIELD_STYLE.customFieldRevertIcon());
        revertIcon.addStyleName(CUSTOM_FIELD_STYLE.customFieldControlRightElement());
        revertIcon.addStyleName(COMMON_STYLE.sectionEditElement());
        revertIcon.setVisible(false);

        updateIcon = new InlineLabel();
        updateIcon.setTitle(UPDATE_ICON_TOOLTIP);
        updateIcon.addStyleName(UPDATE_ICON_CLASS);
        updateIcon.addStyleName(CUSTOM_FIELD_STYLE.customFieldUpdateIcon());
        updateIcon.addStyleName(CUSTOM_FIELD_STYLE.customFieldControlRightElement());
        updateIcon.addStyleName(COMMON_STYLE.sectionEditElement());
        updateIcon.setVisible(false);

        errorWidget = new ErrorWidget();
        errorWidget.setArrowDirection(ErrorWidget.ArrowDirection.LEFT);
        errorWidget.addStyleName(CUSTOM_FIELD_STYLE.customFieldErrorWidget());
        errorWidget.addStyleName(CUSTOM_FIELD_STYLE.customFieldControlRightElement());
        errorWidget.addStyleName(COMMON_STYLE.sectionEditElement());
        errorWidget.setVisible(false);

        container = new FlowPanel();
        container.addStyleName(CUSTOM_FIELD_STYLE.customFieldControlBasePanel());

        container.add(label);
        container.add(revertIcon);
        container.add(updateIcon);
        container.add(errorWidget);

        initWidget(container);
    }

    private void updateWidgetInformation() {
        final StringBuilder newInformationBuilder = new StringBuilder();
        for (String info : informationList) {
            // Null slots left by removeInformation and empty strings are skipped. For example,
            // entries a, null, b become a, a newline, then b.
            if (Strings.isNullOrEmpty(info)) continue;
            if (newInformationBuilder.length() > 0) newInformationBuilder.append('\n');
            newInformationBuilder.append(info);
        }

        input.setTitle(newInformationBuilder.toString());
    }

    @Override
    public HTML getLabel() {
        return label;
    }

    @Override
    public I getInput() {
        return input;
    }

    /**
     * UiChild binds each input child tag of the UiBinder template to this method, with
     * isNonStretchable taken from the tag; the assert rejects a second input when assertions are
     * enabled.
     */
    @UiChild(tagname = "input")
    public void setInput(I input, boolean isNonStretchable) {
        assert this.input == null : "Only one input allowed";

        this.input = input;

        // Non-stretchable inputs swap the right-element class on every indicator, and the
        // container's base-panel class, for their non-stretchable counterparts.
        if (isNonStretchable) {
            input.addStyleName(CUSTOM_FIELD_STYLE.customFieldNonStretchableControl());

            revertIcon.removeStyleName(CUSTOM_FIELD_STYLE.customFieldControlRightElement());
            updateIcon.removeStyleName(CUSTOM_FIELD_STYLE.customFieldControlRightElement());
            errorWidget.removeStyleName(CUSTOM_FIELD_STYLE.customFieldControlRightElement());
            container.removeStyleName(CUSTOM_FIELD_STYLE.customFieldControlBasePanel());

            revertIcon.addStyleName(CUSTOM_FIELD_STYLE.customFieldNonStretchableControlRightElement());
            updateIcon.addStyleName(CUSTOM_FIELD_STYLE.customFieldNonStretchableControlRightElement());
            errorWidget.addStyleName(CUSTOM_FIELD_STYLE.customFieldNonStretchableControlRightElement());
            container.addStyleName(CUSTOM_FIELD_STYLE.customFieldControlNonStretchableBasePanel());

        } else {
            input.addStyleName(CUSTOM_FIELD_STYLE.customFieldControl());
        }

        input.addStyleName(COMMON_STYLE.sectionEditElement());

        // Index 1 places the input directly after the label and before the revert, update and
        // error widgets added in the constructor.
        container.insert(input, 1);
    }

    @Override
    public HasClickHandlers getRevertClickHandlers() {
        return revertIcon;
    }

    @Override
    public ErrorWidget getErrorWidget() {
        return errorWidget;
    }

    @Override
    public void setRevertVisible(boolean visible) {
        revertIcon.setVisible(visible);
    }

    @Override
    public void setUpdateVisible(boolean visible) {
        updateIcon.setVisible(visible);
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);

        label.ensureDebugId(baseID + ".label");
        // Assumes setInput has already run; otherwise input is null here.
        input.ensureDebugId(baseID + ".input");
        revertIcon.ensureDebugId(baseID + ".revertIcon");
        updateIcon.ensureDebugId(baseID + ".updateIcon");
        errorWidget.ensureDebugId(baseID + ".errorWidget");
    }

    @Override
    public boolean isKeyboardInput() {
        // Only TextBoxBase subclasses, such as text boxes and text areas, count as keyboard input;
        // the result is false before an input is set.
        return input != null && (input instanceof TextBoxBase);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // Inside a Grid, hiding the widget alone would leave its row in place, so the containing
        // row is shown or hidden too.
        Widget parent = getParent();
        if (parent instanceof Grid) {
            Grid grid = (Grid) parent;

            int row = StyledGrid.getRow(grid, this);

            grid.getRowFormatter().setVisible(row, visible);
        }
    }

    @Override
    public void setEditable(boolean editable) {
        // The label's view-element class and the input's edit-element class are toggled together.
        if (editable) {
            label.addStyleName(COMMON_RESOURCES.style().sectionViewElement());
            input.addStyleName(COMMON_RESOURCES.style().sectionEditElement());
        } else {
            label.removeStyleName(COMMON_RESOURCES.style().sectionViewElement());
            input.removeStyleName(COMMON_RESOURCES.style().sectionEditElement());
        }
        // The input is hidden whenever the field is not editable.
        input.setVisible(editable);
    }

    @Override
    public int addInformation(String information) {
        // Null or empty text is not stored and yields -1, the NO_INFORMATION_ID value, which
        // removeInformation ignores.
        if (Strings.isNullOrEmpty(information)) {
            return -1;
        }

        if (informationList == null) {
            informationList = new ArrayList<>();
        }

        // The new entry's index is its id. For example, after two adds the third gets 2 even if
        // earlier entries were removed, because removals never shrink the list.
        int informationIdx = informationList.size();
        informationList.add(information);
        updateWidgetInformation();

        return informationIdx;
    }

    @Override
    public void removeInformation(int informationId) {
        // Ids outside 0 to size minus 1, including -1, are ignored, so removing an unknown id
        // changes nothing.
        if (informationList != null &&
            informationId > NO_INFORMATION_ID &&
            informationId < informationList.size()) {
            // Setting null instead of removing keeps later ids pointing at their own entries.
            informationList.set(informationId, null);
            updateWidgetInformation();
        }
    }
}
