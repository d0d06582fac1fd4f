/*
 * A titled panel built from a DisclosurePanel that holds a SectionHeader and a content FlowPanel.
 * Widgets added through HasWidgets go into the content panel, while the UiChild methods place
 * widgets in the header's left, center or right zones. Opening or closing the panel goes through
 * setExpanded, which updates the header toggle and saves the state under collapsibleSettingId;
 * setCollapsibleSettingId loads that saved state back. Whether a section can collapse depends on
 * both the constructor flag and a deferred-bound SupportsCollapsible, and that choice decides
 * whether header clicks reach the disclosure anchor.
 */
package com.welvitro.ccollab.webclient.common.section;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.LocalSettingsFactory;

import java.util.Iterator;

public class Section extends Composite implements HasWidgets, HasWidgets.ForIsWidget, HasText {
    /**
     * One store shared by every section, with entries told apart by collapsibleSettingId.
     */
    private static final ILocalSettings LOCAL_SETTINGS = LocalSettingsFactory.INSTANCE.getLocalSettings(Section.class);
    /**
     * Stops a click from bubbling up to the disclosure anchor around the header, so the click does
     * not toggle the panel.
     */
    private static final ClickHandler CLICK_GOBBLER = new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
            event.stopPropagation();
        }
    };

    /**
     * Cancels native drag starts anywhere inside the disclosure panel.
     */
    private static final DragStartHandler DRAG_AND_DROP_GOBBLER = new DragStartHandler() {

        @Override
        public void onDragStart(DragStartEvent event) {
            event.preventDefault();
        }
    };


    interface SectionUiBinder extends UiBinder<Widget, Section> {
    }
    private static SectionUiBinder uiBinder = GWT.create(SectionUiBinder.class);

    /**
     * Created through deferred binding, so a substituted class can turn off collapsing for every
     * section.
     */
    private final SupportsCollapsible supportsCollapsible = GWT.create(SupportsCollapsible.class);


    interface Style extends CssResource {
        String headerSummary();

        String headerRight();

        @ClassName("ccollab-Section-open")
        String ccollabSectionOpen();

        @ClassName("ccollab-Section-Content")
        String ccollabSectionContent();

        @ClassName("ccollab-Section")
        String ccollabSection();

        String header();
    }

    @UiField
    Style style;
    @UiField
    DisclosurePanel containerPanel;
    @UiField
    FlowPanel contentPanel;
    @UiField
    SectionHeader header;

    /**
     * The effective flag: false whenever SupportsCollapsible returns false, even if collapsing was
     * requested.
     */
    private boolean collapsible;
    /**
     * Kept so that switching to collapsible can remove the gobbler that blocks header clicks.
     */
    private HandlerRegistration clickGlobberRegistration;
    /**
     * Null or empty means the expanded state is neither loaded nor saved.
     */
    private String collapsibleSettingId; // unique Id to store/load expanded state of section/header in/from local settings

    @UiConstructor
    public Section(boolean collapsible, boolean reorderable) {
        initWidget(uiBinder.createAndBindUi(this));
        setStylePrimaryName(style.ccollabSection());
        containerPanel.addDomHandler(DRAG_AND_DROP_GOBBLER, DragStartEvent.getType());

        // Must run after binding, because it reads the header and the anchor that wraps it.
        setCollapsible(collapsible);

        // These handlers route user toggles through setExpanded, keeping the toggle button and the
        // saved state in step with the panel.
        containerPanel.addOpenHandler(new OpenHandler<DisclosurePanel>() {

            @Override
            public void onOpen(OpenEvent<DisclosurePanel> event) {
                setExpanded(true);
            }
        });

        containerPanel.addCloseHandler(new CloseHandler<DisclosurePanel>() {

            @Override
            public void onClose(CloseEvent<DisclosurePanel> event) {
                setExpanded(false);
            }
        });
    }

    public void setContentOverflowVisible(boolean isVisible)
    {
        // The content panel's parent is the disclosure panel's content wrapper, and the overflow
        // setting goes on that wrapper, not on the content panel itself.
        Widget contentWrapper = contentPanel.getParent();
        Element contentWrapperElement = contentWrapper.getElement();
        com.google.gwt.dom.client.Style contentWrapperStyle = contentWrapperElement.getStyle();
        String overflowValue = isVisible ? "visible" : "hidden";

        contentWrapperStyle.setProperty("overflow", overflowValue);
    }

    /**
     * Final because the constructor calls it.
     */
    public final void setCollapsible(boolean collapsible) {
        this.collapsible = (supportsCollapsible.supportsCollapsible() && collapsible);
        this.header.toggleButton.setVisible(this.collapsible);
        // DisclosurePanel wraps its header in an anchor, so the header's parent element is that
        // anchor.
        AnchorElement anchor = AnchorElement.as(header.getParent().getElement());
        if (this.collapsible) {
            anchor.getStyle().setCursor(com.google.gwt.dom.client.Style.Cursor.POINTER);
            if (clickGlobberRegistration != null) {
                clickGlobberRegistration.removeHandler();
                clickGlobberRegistration = null;
            }
        } else {
            anchor.getStyle().setCursor(com.google.gwt.dom.client.Style.Cursor.DEFAULT);
            // With the gobbler on the header, clicks never reach the anchor, so a non-collapsible
            // section cannot be toggled by clicking.
            clickGlobberRegistration = header.addDomHandler(CLICK_GOBBLER, ClickEvent.getType());
        }
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        // Base id "s" gives "s.header" and "s.content", and the header then extends its own id
        // further, for example to "s.header.title".
        header.ensureDebugId(baseID + ".header");
        contentPanel.ensureDebugId(baseID + ".content");
    }

    /**
     * @param fixedWidth Determines whether the overall Section should be rendered with table-layout: fixed;
     */
    public void setFixedWidth(boolean fixedWidth) {
        this.containerPanel.getElement().getStyle().setTableLayout(fixedWidth
                ? com.google.gwt.dom.client.Style.TableLayout.FIXED
                : com.google.gwt.dom.client.Style.TableLayout.AUTO);
    }

    @Override
    public String getText() {
        // Returns the raw text that was set, not the escaped HTML.
        return header.getSectionTitleText();
    }

    @Override
    public void setText(String text) {
        header.setSectionTitleText(text);
    }

    public String getElementId() {
        // The id lives on the disclosure panel's element, not on the Section's own element.
        return containerPanel.getElement().getAttribute("id");
    }

    public void setElementId(String id) {
        containerPanel.getElement().setAttribute("id", id);
    }

    public void setCollapsibleSettingId(String id) {
        collapsibleSettingId = id;
        // A saved value wins over the current state. A missing or empty entry keeps the panel's
        // current open state, and any saved string other than "true" (ignoring case) parses as
        // false.
        String isExpandedAsString = LOCAL_SETTINGS.load(collapsibleSettingId);
        boolean expanded = containerPanel.isOpen();
        if (!Strings.isNullOrEmpty(isExpandedAsString)) {
            expanded = Boolean.parseBoolean(isExpandedAsString);
        }
        // setOpen fires open or close events only when the state actually changes. The explicit
        // setExpanded below therefore still syncs the header and writes the setting when nothing
        // changed.
        containerPanel.setOpen(expanded);
        setExpanded(expanded);
    }

    public boolean isOpen() {
        return containerPanel.isOpen();
    }
    private void initHeaderWidget(Widget widget, boolean isClickGobblerWanted) {
        // Checked when the widget is added, so later calls to setCollapsible leave widgets already
        // added unchanged.
        if (collapsible && isClickGobblerWanted) {
            widget.addDomHandler(CLICK_GOBBLER, ClickEvent.getType());
        }
    }

    @UiChild(tagname = "headerCenter")
    public void addHeaderCenter(Widget w, boolean clickGobblerWanted) {
        header.addCenterWidget(w);
        initHeaderWidget(w, clickGobblerWanted);
    }

    @UiChild(tagname = "headerLeft")
    public void addHeaderLeft(Widget w, boolean clickGobblerWanted) {
        header.addLeftWidget(w);
        initHeaderWidget(w, clickGobblerWanted);
    }

    @UiChild(tagname = "headerRight")
    public void addHeaderRight(Widget w, boolean clickGobblerWanted) {
        addHeaderRight(w, clickGobblerWanted, "");
    }

    @UiChild(tagname = "headerRightStyled")
    public void addHeaderRight(Widget w, boolean clickGobblerWanted, String style) {
        // The optional style goes on the whole header, not on w, and an empty or null style adds
        // nothing. The widget itself gets the headerRight class.
        header.addRightWidget(w);
        if (!Strings.isNullOrEmpty(style)) {
            header.addStyleName(style);
        }
        w.addStyleName(this.style.headerRight());
        initHeaderWidget(w, clickGobblerWanted);
    }

    @UiChild(tagname = "summary")
    public void addSummary(Widget w, boolean clickGobblerWanted) {
        // Summaries also go to the right zone but get the headerSummary class in place of
        // headerRight.
        header.addRightWidget(w);
        w.addStyleName(style.headerSummary());
        initHeaderWidget(w, clickGobblerWanted);
    }

    public HandlerRegistration addOpenHandler(OpenHandler<DisclosurePanel> openHandler) {
        return containerPanel.addOpenHandler(openHandler);
    }

    public boolean isExpanded() {
        return containerPanel.isOpen();
    }

    public void setExpanded(boolean expanded) {
        this.header.setExpanded(expanded);

        if (!Strings.isNullOrEmpty(collapsibleSettingId)) {
            LOCAL_SETTINGS.save(collapsibleSettingId, Boolean.toString(expanded));
        }

        // The guard stops recursion: setOpen fires the open or close handlers, which call this
        // method again, and the second call finds the states equal and stops.
        if (containerPanel.isOpen() != expanded) {
            containerPanel.setOpen(expanded);
        }
    }

    @Override
    public void add(Widget w) {
        // Content operations touch only the content panel, so header widgets never show up in
        // iterator and cannot be removed through remove.
        contentPanel.add(w);
    }

    @Override
    public void add(IsWidget w) {
        contentPanel.add(w);
    }

    @Override
    public void clear() {
        contentPanel.clear();
    }

    @Override
    public Iterator<Widget> iterator() {
        return contentPanel.iterator();
    }

    @Override
    public boolean remove(Widget w) {
        return contentPanel.remove(w);
    }

    @Override
    public boolean remove(IsWidget w) {
        return contentPanel.remove(w);
    }

    public void onSectionHeaderWidgetDataChanged(Widget widget) {
        // Makes the header re-measure its zones after a child widget changes size.
        header.onWidgetDataChanged(widget);
    }

    public SectionHeader getSectionHeader()
    {
        return this.header;
    }
}
