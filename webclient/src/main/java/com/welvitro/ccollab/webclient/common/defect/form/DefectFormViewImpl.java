/*
 * A GWT composite that lays out a defect's description and custom fields in one grid. In edit mode
 * the description is a rich text area; in read-only mode it is an HTML label showing only the
 * first line. The presenter drives it: addSummaryFields places the description row, addCustomField
 * appends field views built by CustomFieldViewFactory, and reset removes both. The description is
 * cached in the text field, which is updated either by the text area's change events or by
 * setText, and each update asks the presenter to recompute validity. The debug id base is
 * remembered so that fields added later still receive ids.
 */
package com.welvitro.ccollab.webclient.common.defect.form;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.webclient.common.DefectTextUtils;
import com.welvitro.ccollab.webclient.common.ICustomFieldStyle;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldViewFactory;
import com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.richtextarea.RichTextArea;

import java.util.Map;

public class DefectFormViewImpl extends Composite implements IDefectFormView, HasFocusHandlers {

    interface DefectFormViewImplUiBinder extends UiBinder<Widget, DefectFormViewImpl> {
    }

    interface IStyle extends CssResource {
        String widget();
    }

    private static DefectFormViewImplUiBinder uiBinder = GWT.create(DefectFormViewImplUiBinder.class);
    private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);
    private static final ICustomFieldStyle CUSTOM_FIELD_STYLE = COMMON_RESOURCES.customFieldStyle();

    private static final String DEFECT_DESCRIPTION_LABEL = "Description";

    /**
     * These description widgets are built in the constructor rather than by UiBinder;
     * addSummaryFields places the panel in edit mode and the summary label otherwise.
     */
    private final Label descriptionLabel;
    private final HTML descriptionSummaryLabel;
    private final RichTextArea descriptionTextArea;
    private final FlowPanel descriptionPanel;
    private final boolean editMode;

    @UiField IWebclientResources common;
    @UiField IStyle style;

    @UiField StyledGrid grid;

    /**
     * getText returns this cached value, not the widgets' content, so it starts empty and changes
     * only through updateText or setText.
     */
    private SafeHtml text = SafeHtmlUtils.EMPTY_SAFE_HTML;
    private DefectFormPresenter presenter;
    /**
     * Holds every field view added since the last reset; debug ids, focus handlers, enabling and
     * reset all iterate it.
     */
    private Map<ICustomField, ICustomFieldView> customFieldViews = Maps.newHashMap();
    /**
     * Stays null until onEnsureDebugId runs; addCustomField assigns ids only after that.
     */
    private String debugId;

    @UiConstructor
    public DefectFormViewImpl(boolean editMode) {
        // The widget is bound first because style.widget() below reads a UiField that only the
        // binding fills in.
        initWidget(uiBinder.createAndBindUi(this));
        descriptionPanel = new FlowPanel();
        descriptionPanel.addStyleName(CUSTOM_FIELD_STYLE.customFieldControlBasePanel());
        descriptionLabel = new Label();
        descriptionLabel.addStyleName(style.widget());
        descriptionLabel.addStyleName(CUSTOM_FIELD_STYLE.customFieldTitle());
        descriptionLabel.setText(DEFECT_DESCRIPTION_LABEL);
        descriptionTextArea = new RichTextArea();
        descriptionTextArea.addStyleName(style.widget());
        descriptionTextArea.addStyleName(CUSTOM_FIELD_STYLE.customFieldControl());
        descriptionPanel.add(descriptionTextArea);
        descriptionSummaryLabel = new HTML();
        descriptionSummaryLabel.addStyleName(style.widget());
        // User edits update the cached text and validity through updateText.
        descriptionTextArea.addValueChangeHandler(new ValueChangeHandler<SafeHtml>() {

            @Override
            public void onValueChange(ValueChangeEvent<SafeHtml> event) {
                updateText();
            }
        });

        this.editMode = editMode;
    }

    /**
     * The id is the base plus ".customField-" plus the field title, passed through
     * sanitizeDebugId; base "form" and title "Severity" give "form.customField-Severity" before
     * sanitizing.
     */
    private static void ensureDebugId(String baseID, ICustomField field, ICustomFieldView view) {
        String customFieldDebugId = WebClientUtils
                .sanitizeDebugId(baseID + ".customField-" + field.getTitle());
        view.ensureDebugId(customFieldDebugId);
    }

    /**
     * The presenter check lets text area events arrive before setPresenter or after unbind without
     * failing.
     */
    private void updateText() {
        text = descriptionTextArea.getValue();
        if (presenter != null) {
            presenter.updateWhyNotValid();
        }
    }

    /**
     * Ids go to fields already present, and baseID is saved so that addCustomField can label
     * fields added later.
     */
    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        descriptionTextArea.ensureDebugId(baseID + ".defect");
        descriptionSummaryLabel.ensureDebugId(baseID + ".summary");
        for (Map.Entry<ICustomField, ICustomFieldView> entry : customFieldViews.entrySet()) {
            ensureDebugId(baseID, entry.getKey(), entry.getValue());
        }
        debugId = baseID;
    }

    @Override
    public void setPresenter(DefectFormPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public SafeHtml getText() {
        return text;
    }

    /**
     * Unlike updateText, this calls the presenter without a null check, so a presenter must be
     * set. In read-only mode it shows only the first line, cut to 120 characters by
     * truncateToFirstLine.
     */
    @Override
    public void setText(SafeHtml text) {
        this.text = text;
        if (editMode) {
            descriptionTextArea.setValue(text);
        } else {
            descriptionSummaryLabel.setHTML(DefectTextUtils.truncateToFirstLine(text, 120));
        }
        presenter.updateWhyNotValid();
    }

    @Override
    public ICustomFieldView addCustomField(ICustomField field, CustomFieldLayout layout,
            IHtmlLinkifier linkifier, IAsyncContext linkifyContext) {
        ICustomFieldView view = CustomFieldViewFactory
                .addToGrid(grid, field, layout, linkifier, linkifyContext, true);
        // Table layout is reset on every added field, so the layout passed with the last field
        // decides it: fixed for vertical, auto otherwise.
        if (layout == CustomFieldLayout.VERTICAL) {
            grid.getElement().getStyle().setTableLayout(Style.TableLayout.FIXED);
        } else {
            grid.getElement().getStyle().setTableLayout(Style.TableLayout.AUTO);
        }

        if (!Strings.isNullOrEmpty(debugId)) {
            ensureDebugId(debugId, field, view);
        }
        customFieldViews.put(field, view);
        return view;
    }

    /**
     * setText runs first and calls the presenter, so reset needs a presenter set; each field view
     * is then removed from the grid before the map and the grid are cleared.
     */
    @Override
    public final void reset() {
        setText(SafeHtmlUtils.EMPTY_SAFE_HTML);
        for (ICustomFieldView customFieldView : customFieldViews.values()) {
            customFieldView.removeFromGrid();
        }
        customFieldViews.clear();
        grid.clear();
    }

    /**
     * Registers the handler on each field view present right now and returns one registration that
     * removes them all; the description text area and fields added later are not covered.
     */
    @Override
    public HandlerRegistration addFocusHandler(FocusHandler handler) {
        MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
        for (ICustomFieldView view : customFieldViews.values()) {
            handlerRegistration.add(view.addFocusHandler(handler));
        }
        return handlerRegistration;
    }

    /**
     * Toggles the text area and every field view; the read-only summary label is unaffected.
     */
    public void setEnabled(boolean enabled) {
        descriptionTextArea.setEnabled(enabled);
        for (ICustomFieldView view : customFieldViews.values()) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Horizontal puts the "Description" label in column 0 and the text widget in column 1;
     * vertical uses a single cell with no label; inline leaves the grid untouched, so no
     * description appears. The one-row resize drops earlier rows, so this has to precede
     * addCustomField, as it does in bind.
     */
    @Override
    public void addSummaryFields(CustomFieldLayout layout) {
        layout.accept(new CustomFieldLayout.ICustomFieldLayoutVisitor<Void>() {
            @Override
            public Void visitHorizontal() {
                grid.resize(1, 2);
                grid.setWidget(0, 0, descriptionLabel);
                if (editMode){
                    grid.setWidget(0, 1, descriptionPanel);
                } else {
                    grid.setWidget(0, 1, descriptionSummaryLabel);
                }
                return null;
            }

            @Override
            public Void visitVertical() {
                grid.resize(1, 1);
                if (editMode){
                    grid.setWidget(0, 0, descriptionPanel);
                } else {
                    grid.setWidget(0, 0, descriptionSummaryLabel);
                }
                return null;
            }

            @Override
            public Void visitInline() {
                return null;
            }
        });
    }
}
