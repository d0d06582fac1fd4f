/*
 * Displays a review's defect log: three per-state summaries, filter checkboxes with counts, and a
 * table of defects. UiBinder builds the layout from a template. The view does no filtering or
 * loading itself; it exposes its table, filter checkboxes, CSS style and a state cell, and
 * receives counts, title and empty-table text through setters. The table is display-only: it has
 * no selection, no keyboard selection, and a page size of Integer.MAX_VALUE, so every row lands on
 * one page.
 */
package com.welvitro.ccollab.webclient.reviewsummary.defectlog;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.cell.CellTableWrapper;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.reviewsummary.DefectStateSummary;

public class DefectLogViewImpl extends Composite implements IDefectLogView {
    /**
     * Static, so the image bundle is created once and shared by every view instance.
     */
    private static final IWebclientResources IMAGES = GWT.create(IWebclientResources.class);

    interface DefectLogViewImplUiBinder extends UiBinder<Widget, DefectLogViewImpl> {
    }

    private static DefectLogViewImplUiBinder uiBinder = GWT.create(DefectLogViewImplUiBinder.class);
    
    /**
     * Renders a defect state as an icon through the state's visitor: open maps to the red bug,
     * fixed to green, external to blue. The state's name becomes the alt text. The state must not
     * be null, because accept is called on it directly.
     */
    private final Cell<DefectState> STATE_CELL = new AbstractCell<DefectState>() {
        @Override
        public void render(Context context, DefectState state, SafeHtmlBuilder sb) {
            ImageResource resource = state.accept(new DefectState.IDefectStateVisitor<ImageResource>() {
                @Override
                public ImageResource visitOpen() {
                    return IMAGES.bugRed();
                }

                @Override
                public ImageResource visitFixed() {
                    return IMAGES.bugGreen();
                }

                @Override
                public ImageResource visitExternal() {
                    return IMAGES.bugBlue();
                }
            });
            AbstractImagePrototype image = AbstractImagePrototype.create(resource);
            String altText = state.getName();
            sb.append(WebClientUtils.getImgHtml(image, null, altText));
        }
    };
    @UiField IStyle style;
    @UiField DefectStateSummary openSummary;
    @UiField DefectStateSummary fixedSummary;
    @UiField DefectStateSummary externalSummary;
    /**
     * provided = true makes UiBinder use this instance rather than create one. Field initializers
     * run before the constructor body, so the table already exists when createAndBindUi runs.
     */
    @UiField(provided = true) CellTable table = new CellTable(Integer.MAX_VALUE);
    @UiField Section section;
    @UiField CheckBox openFilter;
    @UiField CheckBox fixedFilter;
    @UiField CheckBox externalFilter;
    @UiField InlineLabel openFilterLabel;
    @UiField InlineLabel fixedFilterLabel;
    @UiField InlineLabel externalFilterLabel;

    /**
     * Set through setPresenter; the view keeps no other link to its activity.
     */
    private DefectLogActivity presenter;

    public DefectLogViewImpl() {
        initWidget(uiBinder.createAndBindUi(this));

        // A null selection model, disabled keyboard selection and skipped hover checks together
        // stop rows from reacting to clicks, keys or mouse-over.
        table.setSelectionModel(null);
        table.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
        table.setSkipRowHoverCheck(true);
    }

    @Override protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        openSummary.ensureDebugId(baseID + ".openSummary");
        fixedSummary.ensureDebugId(baseID + ".fixedSummary");
        externalSummary.ensureDebugId(baseID + ".externalSummary");
        table.ensureDebugId(baseID + ".table");
        section.ensureDebugId(baseID + ".section");
        openFilter.ensureDebugId(baseID + ".openFilter");
        fixedFilter.ensureDebugId(baseID + ".fixedFilter");
        externalFilter.ensureDebugId(baseID + ".externalFilter");
        openFilterLabel.ensureDebugId(baseID + ".openFilterLabel");
        fixedFilterLabel.ensureDebugId(baseID + ".fixedFilterLabel");
        externalFilterLabel.ensureDebugId(baseID + ".externalFilterLabel");
    }

    /**
     * Builds a new wrapper on each call, and the caller picks T, so the row type is not checked
     * against the raw table.
     */
    @Override
    public final <T> IsCellTable<T> getTable() {
        return CellTableWrapper.create(table);
    }

    /**
     * Returns the CheckBox itself; the interface only promises HasValue<Boolean>, which CheckBox
     * satisfies.
     */
    @Override public CheckBox getOpenFilter() {
        return openFilter;
    }

    @Override public CheckBox getFixedFilter() {
        return fixedFilter;
    }

    @Override public CheckBox getExternalFilter() {
        return externalFilter;
    }

    /**
     * Updates both the summary widgets and the filter labels. For example, counts 3, 1 and 0 show
     * "Open (3)", "Fixed (1)" and "External (0)".
     */
    @Override
    public void setCounts(int numOpen, int numFixed, int numExternal) {
        openSummary.setCount(numOpen);
        fixedSummary.setCount(numFixed);
        externalSummary.setCount(numExternal);
        openFilterLabel.setText("Open (" + numOpen + ")");
        fixedFilterLabel.setText("Fixed (" + numFixed + ")");
        externalFilterLabel.setText("External (" + numExternal + ")");
    }

    @Override
    public void setPresenter(DefectLogActivity presenter) {
        this.presenter = presenter;
    }

    /**
     * This overrides the inherited UIObject.setTitle, which sets the tooltip attribute, so here
     * the text becomes the section heading instead.
     */
    @Override
    public void setTitle(String title) {
        section.setText(title);
    }

    /**
     * Each call installs a new Label, replacing whatever empty-table widget was shown before.
     */
    @Override
    public void setEmptyText(String text) {
        table.setEmptyTableWidget(new Label(text));        
    }

    @Override public IStyle getStyle() {
        return style;
    }

    /**
     * The same cell instance is returned on every call, but each view owns its own instance
     * because the field is not static.
     */
    @Override public Cell<DefectState> getStateCell() {
        return STATE_CELL;
    }
}
