/*
 * A header bar laid out in a DockLayoutPanel, with a toggle button, an escaped title, and left,
 * center and right widget zones. recalculateDockZoneSize gives the right zone the summed width of
 * its children plus padding, and gives the left zone its content width, capped at the width the
 * right zone leaves over. The recalculation runs on window resize, once deferred after attach,
 * after each widget is added, on expand changes, and when a child reports a change through
 * ISectionHeader.
 */
package com.welvitro.ccollab.webclient.common.section;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.toggle.DisclosureToggleButton;

class SectionHeader extends Composite implements ISectionHeader
{
    interface SectionHeaderUiBinder extends UiBinder<Widget, SectionHeader>
    {
    }

    interface Style extends CssResource
    {
        @ClassName("ccollab-SectionHeader")
        String ccollabSectionHeader();
        String sectionHeaderTitle();

        String sectionOverflowHidden();
        String expando();
        String horizontalChildren();
        String sectionHeaderBaseLayoutPanel();
        String sectionHeaderCenterLayoutPanel();
    }

    private static SectionHeaderUiBinder uiBinder = GWT.create(SectionHeaderUiBinder.class);

    @UiField
    SectionHeader.Style style;

    @UiField
    IWebclientResources common;

    @UiField
    DisclosureToggleButton toggleButton;

    @UiField
    InlineHTML sectionTitle;

    @UiField
    FlowPanel centerContentPanel;

    @UiField
    FlowPanel rightContentPanel;

    @UiField DockLayoutPanel mainPanel;
    @UiField FlowPanel leftContentPanel;
    /**
     * Keeps the unescaped text for getSectionTitleText.
     */
    private String sectionTitleText;

    public void setSectionTitleText(String text)
    {
        this.sectionTitleText = text;
        // The text is HTML-escaped inside an h2. A null title displays as "null" here, while the
        // getter still returns null.
        this.sectionTitle.setHTML("<h2>" + SafeHtmlUtils.htmlEscape(String.valueOf(text)) + "</h2>");
    }

    public String getSectionTitleText()
    {
        return this.sectionTitleText;
    }

    public SectionHeader()
    {
        initWidget(uiBinder.createAndBindUi(this));
        setStylePrimaryName(style.ccollabSectionHeader());
        sectionTitle.setStylePrimaryName(style.sectionHeaderTitle());

        // Zone widths depend on the total width, so a window resize requires resizing the zones.
        Window.addResizeHandler(new ResizeHandler() {
            @Override
            public void onResize(ResizeEvent event) {
                recalculateDockZoneSize();
            }
        });
    }

    @Override
    protected void onLoad()
    {
        super.onLoad();

        // Deferred so the measurement runs after the current event cycle, once the attached header
        // has been laid out.
        Scheduler.get().scheduleDeferred(new Command() {

            @Override
            public void execute() {
                recalculateDockZoneSize();
            }
        });
    }

    private void recalculateDockZoneSize()
    {
        // the width of the whole widget
        float fullWidthInPx = WebClientUtils.getWidgetFullWidth(mainPanel);

        float restWidth = fullWidthInPx;
        float rightPanelWidth = 0f;

        // An empty right zone keeps its template size, while rightPanelWidth stays 0 for the left
        // zone calculation.
        if(rightContentPanel.getWidgetCount() > 0)
        {
            for(int i = 0; i < rightContentPanel.getWidgetCount(); i++)
            {
                Widget widget = rightContentPanel.getWidget(i);
                rightPanelWidth += WebClientUtils.getWidgetFullWidth(widget);
            }

            // Adds 8 of padding only to a positive total; for example, children of 40 and 52 give
            // 92 + 8 = 100.
            rightPanelWidth += rightPanelWidth > 0 ? 8f : 0f;
            mainPanel.setWidgetSize(rightContentPanel, rightPanelWidth);
        }

        restWidth -= rightPanelWidth;

        float leftContentWidth = 0;

        // It is necessary for measuring title width.
        sectionTitle.removeStyleName(style.sectionOverflowHidden());

        for(int i = 0; i < leftContentPanel.getWidgetCount(); i++)
        {
            Widget widget = leftContentPanel.getWidget(i);
            leftContentWidth += WebClientUtils.getWidgetFullWidth(widget);
        }

        // Put back right after measuring so the title is clipped again in the layout.
        sectionTitle.addStyleName(style.sectionOverflowHidden());



        // Example: a full width of 500 and a right zone of 100 leave 400. Left content of 450 is
        // capped at 400 with no padding, while 120 becomes 128.
        if(leftContentWidth > restWidth)
        {
            leftContentWidth = restWidth;
        }
        else
        {
            leftContentWidth += 8f;
        }

        mainPanel.setWidgetSize(leftContentPanel, leftContentWidth);

        // Applies the new sizes now instead of waiting for the panel's scheduled layout.
        mainPanel.forceLayout();
    }

    @Override
    protected void onEnsureDebugId(String baseID)
    {
        super.onEnsureDebugId(baseID);

        toggleButton.ensureDebugId(baseID + ".toggleButton");
        sectionTitle.ensureDebugId(baseID + ".title");
        leftContentPanel.ensureDebugId(baseID + ".leftContentPanel");
        centerContentPanel.ensureDebugId(baseID + ".centerContentPanel");
        rightContentPanel.ensureDebugId(baseID + ".rightContentPanel");
    }

    void addRightWidget(Widget w)
    {
        rightContentPanel.add(w);

        // Lets a filter check box call onWidgetDataChanged back when its count changes.
        if (w instanceof IFilterCheckBox) {
            ((IFilterCheckBox) w).setParentContainer(SectionHeader.this);
        }

        recalculateDockZoneSize();
    }

    void addLeftWidget(Widget w)
    {
        leftContentPanel.add(w);

        recalculateDockZoneSize();
    }

    void addCenterWidget(Widget w)
    {
        centerContentPanel.add(w);

        recalculateDockZoneSize();
    }

    void setExpanded(boolean isExpanded)
    {
        // A hidden toggle means the section is not collapsible, so nothing is updated or re-laid
        // out.
        if (!toggleButton.isVisible()) {
            return;
        }

        toggleButton.setDown(isExpanded);

        recalculateDockZoneSize();
    }

    @Override
    public void onWidgetDataChanged(Widget widget) {
        recalculateDockZoneSize();
    }

    @Override
    public void addStyleName(String style) {
        // Declared by ISectionHeader; this only forwards to the inherited method.
        super.addStyleName(style);
    }
}
