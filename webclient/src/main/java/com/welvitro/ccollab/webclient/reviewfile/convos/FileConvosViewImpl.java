/*
 * Shows a file's review conversations in a scrolling panel, keeping one placeholder div per
 * conversation in locator order and building real conversation widgets only for placeholders near
 * the visible area. A presenter supplies each conversation's locator, widget and debug id, and
 * receives selection, filter, toggle and mark-all-read changes. The convoPlaceholders list and the
 * panel's child divs share one order, so an index found by binary search on the list also picks
 * the matching DOM child. Selection runs through selectAndReveal, which finds or creates a
 * placeholder, renders and focuses its widget, may scroll to it, and then calls
 * renderVisibleConvos. One shared new-conversation widget moves between a trailing default div and
 * a temporary placeholder with no conversation. A presenter must be set before conversations are
 * added, because almost every path calls it.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.builder.shared.DivBuilder;
import com.google.gwt.dom.builder.shared.ElementBuilderFactory;
import com.google.gwt.dom.builder.shared.HtmlBuilderFactory;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnknownHtmlElementBuilder;
import com.welvitro.ccollab.webclient.common.ToolButton;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.IAbstractFileConvoView;
import com.welvitro.ccollab.webclient.reviewfile.convos.newconvo.NewConvoViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.WrappingOption;
import com.welvitro.collections.ClosureReturn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * C is the presenter's conversation type; the view never inspects it and only hands it back to the
 * presenter for locators, rendering and debug ids.
 */
public class FileConvosViewImpl<C> extends ResizeComposite implements IFileConvosView<C> {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(FileConvosViewImpl.class.getName());

    /**
     * Links each of the six filter toggles to the conversation state it controls. The forward
     * direction turns pressed buttons into a state set; the inverse sets buttons from a state set.
     * It is built in the constructor because the button fields are only filled by UI binding.
     */
    private final BiMap<ToolToggleButton, FileConvoState> BUTTON_CONVO_STATE_MAP;

    /**
     * These ids are fixed strings, so every instance gives its toolbar, content panel and footer
     * the same DOM ids.
     */
    private void setElementIds() {
        toolbarContainer.getElement().setId("diffviewer-convo-toolbar-id");
        panel.getElement().setId("diffviewer-convo-content-id");
        convoFooter.getElement().setId("diffviewer-convo-footer-id");
    }

    /**
     * One new-conversation widget shared by all instances of this class; it is moved between
     * parents with panel.remove and panel.add, so it has only one parent at a time.
     */
    private static final NewConvoViewImpl NEW_CONVO_WIDGET = new NewConvoViewImpl();

    /**
     * Prefixed to the selected participant's label; the click handler strips the first
     * CHECK_ICON_HTML.length() characters, so the label must start with exactly this string.
     */
    private static final String CHECK_ICON_HTML = "<i class=\"fa fa-check\" aria-hidden=\"true\"></i>";

    /**
     * Tooltip endings per toggle, kept in a mutable map so setDefectsLabelPlural can replace the
     * defect wording.
     */
    private final Map<ToolToggleButton, String> TOGGLE_TEXTS;

    interface FileConvosViewImplUiBinder extends UiBinder<Widget, FileConvosViewImpl<?>> {
    }

    private static FileConvosViewImplUiBinder uiBinder = GWT.create(FileConvosViewImplUiBinder.class);

    /**
     * Sorted by locator, and index i matches the panel element's child i; insertPlaceholder,
     * removeConvo and selectAndReveal update the list and the DOM together to keep that match.
     */
    private final ArrayList<ConvoPlaceholder> convoPlaceholders = Lists.newArrayList();

    /**
     * Default home of the shared new-conversation widget; addConvos appends it after all
     * placeholder divs, so it stays the last child of the panel.
     */
    private final DivElement newConvoDiv = Document.get().createDivElement();

    /**
     * Stands in for one conversation (or, with a null convo, for a not-yet-created one). Ordering,
     * equality and hash use only the locator, so a fresh probe with the same locator finds the
     * stored entry through binarySearch and remove.
     */
    private class ConvoPlaceholder implements Comparable<ConvoPlaceholder> {
        private final C convo;
        private final QualifiedLocator locator;
        private final String id;

        /**
         * Null until render builds the widget; render skips placeholders that already have one, so
         * each is built at most once.
         */
        private IAbstractFileConvoView widget;

        private ConvoPlaceholder(C convo, QualifiedLocator locator) {
            super();

            this.convo = convo;
            this.locator = locator;

            // The unique id ties this object to its div (set in buildPlaceholderElement) and is
            // the target id for panel.add when the widget is inserted.
            this.id = Document.get().createUniqueId();
        }

        public IAbstractFileConvoView getWidget() {
            return this.widget;
        }

        public void setWidget(IAbstractFileConvoView widget) {
            this.widget = widget;
        }

        /**
         * Looks the div up by id on every call instead of holding a reference, because addConvos
         * creates the divs from an HTML string; getElementById only searches the live document,
         * hence the attached precondition.
         */
        public DivElement getElement() {
            assert FileConvosViewImpl.this.isAttached() : "getElement() won't work if not attached";

            DivElement element = DivElement.as(Document.get().getElementById(this.id));
            assert element != null : "Could not find element";
            return element;
        }

        @Override
        public int compareTo(ConvoPlaceholder that) {
            // The sorted list and every binary search in this class depend on this locator
            // ordering.
            return this.locator.compareTo(that.locator);
        }

        @Override
        public int hashCode() {
            return this.locator.hashCode();
        }

        @Override
        public boolean equals(Object that) {
            // Only the locator is compared, so any two placeholders at the same locator count as
            // equal whatever their convo or id.
            return that instanceof FileConvosViewImpl<?>.ConvoPlaceholder && this.locator.equals(((FileConvosViewImpl<?>.ConvoPlaceholder) that).locator);
        }
    }

    @UiField
    IFileConvosStyle style;
    @UiField
    ToolToggleButton openDefectsToggle;
    @UiField
    ToolToggleButton fixedDefectsToggle;
    @UiField
    ToolToggleButton externalDefectsToggle;
    @UiField
    ToolToggleButton commentsToggle;
    @UiField
    ToolToggleButton unreadToggle;
    @UiField
    ToolToggleButton acceptedToggle;
    @UiField
    ToolToggleButton showMarkersToggle;
    @UiField
    ToolButton prevButton;
    @UiField
    ToolButton nextButton;
    @UiField
    HTMLPanel panel;
    @UiField
    ScrollPanel scrollingContainer;
    @UiField
    FlowPanel convoFooter;
    @UiField
    ToolButton markAllReadAnchorBottom;
    /**
     * Provided by the constructor, so it has to exist before createAndBindUi runs.
     */
    @UiField(provided = true)
    ValueListBox<WrappingOption> wrapListBox;

    @UiField
    DockLayoutPanel mainDockingPanel;

    @UiField
    FlowPanel toolbarContainer;

    @UiField
    FlowPanel filterToolbar;

    @UiField
    Anchor filterParticipantsAnchor;

    @UiField
    HTMLPanel filterParticipantsIcon;

    @UiField
    HTMLPanel filterParticipantsOptions;

    @UiField
    HTMLPanel filterParticipantsPanel;

    /**
     * The anchor that currently shows the check icon; a click on another anchor strips the icon
     * from this one.
     */
    private Anchor selectedParticipantAnchor;

    /**
     * May be set while detached; onLoad applies it once the view is in the document.
     */
    private QualifiedLocator selectedLocator;
    /**
     * Non-null only while a placeholder with a null convo sits in convoPlaceholders for a
     * conversation that does not exist yet.
     */
    private ConvoPlaceholder newConvoPlaceholder;
    /**
     * The first reveal scrolls to the top of the widget; later reveals centre it. Reset to true
     * when the presenter is cleared.
     */
    private boolean firstReveal = true;
    /**
     * True between a mark-all-read click and the reply that nothing is unread; extra clicks are
     * ignored meanwhile.
     */
    private boolean markAllReadWaiting;
    private IFileConvosPresenter<C> presenter;
    private IFileConvosToolbarListener toolbarListener;
    /**
     * Kept from onEnsureDebugId so widgets rendered later can get matching debug ids.
     */
    private String debugId = null;
    private ConvosElementsAggregator aggregator = null;

    public FileConvosViewImpl() {

        this.wrapListBox = new ValueListBox<WrappingOption>(new AbstractRenderer<WrappingOption>() {

            @Override
            public String render(WrappingOption wrapping) {
                // Each wrapping option is listed by its own label.
                return wrapping.getLabel();
            }
        });

        this.initWidget(uiBinder.createAndBindUi(this)); // create it after initializing wrapListBox
        this.setElementIds();

        this.setElementIds();

        // PROMPT is selected first, and every WrappingOption value is offered in the list.
        this.wrapListBox.setValue(WrappingOption.PROMPT); // default
        this.wrapListBox.setAcceptableValues(Arrays.asList(WrappingOption.values()));

        // The style is only available after UI binding, so this has to follow initWidget.
        this.newConvoDiv.addClassName(this.style.newConvoDiv());

        // ImmutableBiMap rejects a repeated key or value, so each button and each state appear
        // once; the comments toggle maps to READ.
        this.BUTTON_CONVO_STATE_MAP = new ImmutableBiMap.Builder<ToolToggleButton, FileConvoState>().put(this.openDefectsToggle, FileConvoState.OPEN_DEFECTS).put(this.fixedDefectsToggle, FileConvoState.FIXED_DEFECTS).put(this.externalDefectsToggle, FileConvoState.EXTERNAL_DEFECTS).put(this.commentsToggle, FileConvoState.READ).put(this.unreadToggle, FileConvoState.UNREAD).put(this.acceptedToggle, FileConvoState.ACCEPTED).build();

        // Copied into a HashMap so setDefectsLabelPlural can overwrite entries later.
        this.TOGGLE_TEXTS = Maps.newHashMap(new ImmutableMap.Builder<ToolToggleButton, String>().put(this.openDefectsToggle, "conversations with open defects").put(this.fixedDefectsToggle, "conversations with fixed defects").put(this.externalDefectsToggle, "conversations with externalized defects").put(this.commentsToggle, "conversations with comments").put(this.unreadToggle, "conversations with unread comments").put(this.acceptedToggle, "accepted conversations").build());

        // Moves the icon panel's element inside the participants anchor so it shows as part of
        // that link.
        DOM.appendChild(this.filterParticipantsAnchor.getElement(), this.filterParticipantsIcon.getElement());

    }

    /**
     * Rebuilds the participant dropdown from scratch. It asks the presenter for the current
     * selection, so the presenter must be set first.
     */
    @Override
    public void setReviewParticipantList(final List<IUser> participantList) {
        this.filterParticipantsOptions.clear();

        FlowPanel htmlList = new FlowPanel("ul");
        htmlList.addStyleName("dropdownList");
        htmlList.addStyleName("dropdownParticipants");

        // Works on a copy so the caller's list is untouched, and puts an "All Users" entry with id
        // 0 first; picking it sends id 0 to the presenter.
        List<IUser> newParticipantList = new ArrayList<>(participantList);
        newParticipantList.add(0, new DMUser(new DMUser.InitData(0, "All Users")));

        for (final IUser user : newParticipantList) {

            FlowPanel item = new FlowPanel("li");

            final Anchor anchor = new Anchor();
            anchor.addStyleName("actionButton");

            // The entry whose id equals the presenter's selected id gets the check icon and lacks
            // the participantAnchor class; every other entry gets that class instead.
            if (this.presenter.getSelectedParticipantId() == user.getId()) {
                anchor.setHTML(CHECK_ICON_HTML + SafeHtmlUtils.htmlEscape(user.getDisplayName()));
                this.selectedParticipantAnchor = anchor;
            } else {
                anchor.setHTML(SafeHtmlUtils.htmlEscape(user.getDisplayName()));
                anchor.addStyleName("participantAnchor");
            }

            anchor.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent clickEvent) {
                    // Clicking the entry that is already selected does nothing.
                    if (anchor == FileConvosViewImpl.this.selectedParticipantAnchor) {
                        return;
                    }
                    if (FileConvosViewImpl.this.selectedParticipantAnchor != null) {
                        // Strips the check icon by cutting its exact length from the front of the
                        // old anchor's HTML and restores its unselected class.
                        FileConvosViewImpl.this.selectedParticipantAnchor.setHTML(FileConvosViewImpl.this.selectedParticipantAnchor.getHTML().substring(CHECK_ICON_HTML.length()));
                        FileConvosViewImpl.this.selectedParticipantAnchor.addStyleName("participantAnchor");
                    }

                    FileConvosViewImpl.this.selectedParticipantAnchor = anchor;
                    FileConvosViewImpl.this.presenter.setSelectedParticipantId(user.getId());
                    // A null button skips the tooltip update but still recomputes the toggle
                    // states, sends them to the presenter and re-renders, so the new participant
                    // filter takes effect.
                    FileConvosViewImpl.this.convoToggleChanged(null);
                    anchor.setHTML(CHECK_ICON_HTML + SafeHtmlUtils.htmlEscape(user.getDisplayName()));
                    anchor.removeStyleName("participantAnchor");
                }
            });

            item.add(anchor);

            htmlList.add(item);
        }

        this.filterParticipantsOptions.add(htmlList);

    }

    // just sets the tooltip accordingly
    private void updateToggleTitle(ToolToggleButton button) {
        // For example, a pressed open-defects toggle gets the title "Hide conversations with open
        // defects"; released, it becomes "Show ...".
        String verb = button.isDown() ? "Hide " : "Show ";
        button.setTitle(verb + this.TOGGLE_TEXTS.get(button));
    }

    public ValueListBox<WrappingOption> getWrapListBox() {
        return this.wrapListBox;
    }

    /**
     * Toolbar items get ids under baseID + ".menu", such as "<base>.menu.next". Rendered
     * conversations get baseID + "." + the presenter's id for them; the null-convo placeholder is
     * skipped because it has no conversation to ask about.
     */
    @Override
    protected void onEnsureDebugId(final String baseID) {
        super.onEnsureDebugId(baseID);

        String menuBaseID = baseID + ".menu";

        this.openDefectsToggle.ensureDebugId(menuBaseID + ".openDefects");
        this.fixedDefectsToggle.ensureDebugId(menuBaseID + ".fixedDefects");
        this.externalDefectsToggle.ensureDebugId(menuBaseID + ".externalDefects");
        this.commentsToggle.ensureDebugId(menuBaseID + ".comments");
        this.unreadToggle.ensureDebugId(menuBaseID + ".unread");
        this.acceptedToggle.ensureDebugId(menuBaseID + ".accepted");
        this.showMarkersToggle.ensureDebugId(menuBaseID + ".showMarkersToggle");
        this.prevButton.ensureDebugId(menuBaseID + ".prev");
        this.nextButton.ensureDebugId(menuBaseID + ".next");

        for (final ConvoPlaceholder placeholder : this.convoPlaceholders) {
            if (placeholder.convo == null) {
                continue;
            }

            IAbstractFileConvoView widget = placeholder.getWidget();
            if (widget != null) {
                widget.asWidget().ensureDebugId(baseID + "." + this.presenter.getDebugId(placeholder.convo));
            }
        }

        this.markAllReadAnchorBottom.ensureDebugId(baseID + ".markAllRead-bottom");
        NEW_CONVO_WIDGET.ensureDebugId(baseID + ".newConvo");

        // Stored so render can give the same kind of id to widgets built after this call.
        this.debugId = baseID;
    }

    /**
     * Every call clears the mark-all-read wait. A null presenter also clears all panel content,
     * placeholders and selection and restores the first-reveal scroll, so the next presenter
     * starts from an empty view.
     */
    @Override
    public void setPresenter(IFileConvosPresenter<C> presenter) {
        this.setMarkAllReadWaiting(false);
        this.presenter = presenter;

        if (presenter == null) {
            //reset everything
            this.panel.clear();
            // panel.clear only detaches child widgets; emptying the inner HTML also removes the
            // raw placeholder divs and newConvoDiv.
            this.panel.getElement().setInnerSafeHtml(SafeHtmlUtils.EMPTY_SAFE_HTML);
            this.convoPlaceholders.clear();
            this.newConvoPlaceholder = null;
            this.selectedLocator = null;
            this.firstReveal = true;
        }
    }

    /**
     * Each non-null listener gets a fresh aggregator holding the next and previous buttons,
     * disabled until the listener enables them.
     */
    @Override
    public void setToolbarListener(IFileConvosToolbarListener listener) {
        this.toolbarListener = listener;
        if (this.toolbarListener != null) {
            this.aggregator = new ConvosElementsAggregator(Arrays.asList(this.nextButton, this.prevButton));
            this.aggregator.disableAllElements();
            this.toolbarListener.setWidgetElements(this.aggregator);
        }
    }

    @Override
    public void updateConvoToggles(Set<FileConvoState> expandStates) {
        for (Map.Entry<FileConvoState, ToolToggleButton> entry : this.BUTTON_CONVO_STATE_MAP.inverse().entrySet()) {
            // The true argument asks for ValueChangeEvents, which reach the toggle UiHandlers
            // below and run convoToggleChanged for each button that reacts.
            entry.getValue().setValue(expandStates.contains(entry.getKey()), true);
        }

        // Refreshes every tooltip afterwards to match the new pressed states.
        for (ToolToggleButton button : this.TOGGLE_TEXTS.keySet()) {
            updateToggleTitle(button);
        }
    }

    @Override
    public NewConvoViewImpl getNewConvoView() {
        return NEW_CONVO_WIDGET;
    }

    private void setMarkAllReadWaiting(boolean waiting) {
        this.markAllReadWaiting = waiting;
        if (waiting) {
            this.markAllReadAnchorBottom.setText("Please Wait...");
        } else {
            this.markAllReadAnchorBottom.setText("Mark all read");
        }
    }

    @Override
    public void setWhyNotAllowedToMarkAllRead(String whyNot) {
        boolean enabled = Strings.isNullOrEmpty(whyNot);

        //stop waiting once there is nothing left unread
        if (this.markAllReadWaiting && "There are no unread conversations".equals(whyNot)) {
            this.setMarkAllReadWaiting(false);
        }

        this.markAllReadAnchorBottom.setEnabled(enabled);
        String title = enabled ? "Mark all conversations as read" : whyNot;
        this.markAllReadAnchorBottom.setTitle(title);
    }

    /**
     * The first batch goes into an empty list and is rendered as one HTML string. Placeholders are
     * appended in iteration order, so the later binary searches rely on that batch arriving sorted
     * by locator. Later batches are inserted one by one at their sorted position.
     */
    @Override
    public void addConvos(final Iterable<? extends C> convos) {
        if (this.convoPlaceholders.isEmpty()) {
            //this is our first convo(s) - use an optimized manual rendering
            UnknownHtmlElementBuilder builder = UnknownHtmlElementBuilder.create(HtmlBuilderFactory.get());

            for (C convo : convos) {
                final ConvoPlaceholder placeholder = new ConvoPlaceholder(convo, this.presenter.getLocator(convo));
                buildPlaceholderElement(builder.startDiv(), placeholder).endDiv();

                this.convoPlaceholders.add(placeholder);
            }

            //finished rendering - set content
            this.panel.getElement().setInnerSafeHtml(builder.asSafeHtml());

            //add new convo div at the end
            this.panel.getElement().appendChild(this.newConvoDiv);
            // Attaches the shared new-conversation widget inside the trailing default div as a
            // child of the panel.
            this.panel.add(NEW_CONVO_WIDGET, this.newConvoDiv);
            NEW_CONVO_WIDGET.setSelected(false);
        } else {
            // this is a regular one-by-one addition

            //if we add a convo to a list - the scroll will not change (e.g. you are looking at a convo, and then a new convo appears above you - it appears as if your convo is "still there")
            Runnable convoRunnable = new Runnable() {
                @Override
                public void run() {
                    for (C convo : convos) {
                        // When a new conversation lands where the pending new-conversation
                        // placeholder sits, that placeholder is dropped, the shared widget returns
                        // to its default div, and selection moves to the real conversation's
                        // locator.
                        if (FileConvosViewImpl.this.newConvoPlaceholder != null && FileConvosViewImpl.this.presenter.isLocated(convo, FileConvosViewImpl.this.newConvoPlaceholder.locator)) {
                            FileConvosViewImpl.this.panel.remove(NEW_CONVO_WIDGET);
                            FileConvosViewImpl.this.newConvoPlaceholder.getElement().removeFromParent();
                            // The pending placeholder's locator is in the list, so binary search
                            // gives its index and the entry is removed by position.
                            FileConvosViewImpl.this.convoPlaceholders.remove(Collections.binarySearch(FileConvosViewImpl.this.convoPlaceholders, FileConvosViewImpl.this.newConvoPlaceholder));

                            FileConvosViewImpl.this.newConvoPlaceholder = null;

                            FileConvosViewImpl.this.panel.add(NEW_CONVO_WIDGET, FileConvosViewImpl.this.newConvoDiv);
                            NEW_CONVO_WIDGET.setSelected(false);

                            FileConvosViewImpl.this.selectedLocator = FileConvosViewImpl.this.presenter.getLocator(convo);
                        }

                        // add a placeholder for the convo
                        insertPlaceholder(convo, FileConvosViewImpl.this.presenter.getLocator(convo));
                    }
                }
            };

            WebClientUtils.preserveScroll(convoRunnable);
        }

        // Re-selects without scrolling so the selected conversation stays rendered and selected;
        // that path also ends by rendering the visible range.
        if (this.selectedLocator != null) {
            //scroll to selected convo automatically
            selectAndReveal(this.selectedLocator, false);
        } else {
            //force re-render and calculate visible convos
            renderVisibleConvos();
        }
    }

    /**
     * Returns true when nothing is selected or when the presenter says the removed conversation
     * sits at the selected locator. If no placeholder matches, nothing is removed, but the result
     * is still computed.
     */
    @Override
    public boolean removeConvo(final C convo) {
        // Holds the result, since it is set inside the Runnable that runs under preserveScroll.
        final ClosureReturn<Boolean> isRemoved = new ClosureReturn<Boolean>(false);

        Runnable renderRunnable = new Runnable() {
            @Override
            public void run() {
                isRemoved.set((FileConvosViewImpl.this.selectedLocator == null) || FileConvosViewImpl.this.presenter.isLocated(convo, FileConvosViewImpl.this.selectedLocator));

                ConvoPlaceholder placeHolder = new ConvoPlaceholder(convo, FileConvosViewImpl.this.presenter.getLocator(convo));
                int index = Collections.binarySearch(FileConvosViewImpl.this.convoPlaceholders, placeHolder);
                if (index >= 0) {
                    Element parent = FileConvosViewImpl.this.panel.getElement();
                    // The list index is also the DOM child index, so the div at the same position
                    // is removed before the list entry.
                    parent.getChild(index).removeFromParent();
                    FileConvosViewImpl.this.convoPlaceholders.remove(placeHolder);
                }
            }
        };

        WebClientUtils.preserveScroll(renderRunnable);

        //force re-render and calculate visible convos
        renderVisibleConvos();

        return isRemoved.get();
    }

    /**
     * binarySearch returns -(insertion point) - 1 when absent. With locators [a, c], inserting b
     * gives -2, so the insertion point is 1 and the new div goes before child 1, c's div. After
     * addConvos has run, child number size() is newConvoDiv, so an insertion at the end still
     * lands before it.
     */
    private ConvoPlaceholder insertPlaceholder(C convo, QualifiedLocator locator) {
        ConvoPlaceholder placeHolder = new ConvoPlaceholder(convo, locator);
        int index = Collections.binarySearch(this.convoPlaceholders, placeHolder);
        if (index >= 0) {
            throw new IllegalArgumentException("Convo at '" + locator + "' already exists");
        }

        int insertionPoint = -(index + 1);

        // Builds a real DOM element here, while addConvos builds an HTML string; both go through
        // buildPlaceholderElement, so the divs match.
        Element element = buildPlaceholderElement(ElementBuilderFactory.get().createDivBuilder(), placeHolder).finish();

        Element parent = this.panel.getElement();
        if (insertionPoint == 0) {
            parent.insertFirst(element);
        } else {
            parent.insertBefore(element, parent.getChild(insertionPoint));
        }

        this.convoPlaceholders.add(insertionPoint, placeHolder);

        return placeHolder;
    }

    /**
     * Sets only the placeholder id and class and returns the builder so callers can chain endDiv
     * or finish.
     */
    private DivBuilder buildPlaceholderElement(DivBuilder builder, ConvoPlaceholder placeholder) {
        builder.id(placeholder.id);
        builder.className(this.style.convoPlaceholder());
        return builder;
    }

    /**
     * Binary-searches on the inner locator, walks back to the first entry of the run of equal
     * inner locators, then scans that run. An exact full-locator match wins at once; otherwise the
     * first conversation the presenter says is located by qLocator; otherwise the null-convo
     * placeholder; otherwise -1. For a run [new, A located, B exact] the result is B's index. The
     * search and backward walk assume the list ordering keeps equal inner locators next to each
     * other.
     */
    private int findPlaceholder(final QualifiedLocator qLocator) {
        final List<ILocator> locatorsList = Lists.transform(this.convoPlaceholders, new Function<ConvoPlaceholder, ILocator>() {
            @Override
            public ILocator apply(ConvoPlaceholder placeholder) {
                return placeholder.locator.getLocator();
            }
        });
        int firstIndex = Ordering.<ILocator>natural().binarySearch(locatorsList, qLocator.getLocator());
        if (firstIndex < 0) {
            return -1; // no locator
        }

        while (firstIndex > 0 && qLocator.getLocator().compareTo(this.convoPlaceholders.get(firstIndex - 1).locator.getLocator()) == 0) {
            firstIndex--;
        }

        Integer promotedConvoIndex = null;
        Integer newConvoIndex = null;
        for (int index = firstIndex; index < this.convoPlaceholders.size(); index++) {
            ConvoPlaceholder placeholder = this.convoPlaceholders.get(index);
            if (!placeholder.locator.getLocator().equals(qLocator.getLocator())) {
                break; //no more
            }

            if (placeholder.convo == null) {
                //location for new convo widget
                //DO NOT return - we don't know yet if this locator maybe exactly matches an existing convo
                newConvoIndex = index;
                continue;
            }

            if (this.presenter.getLocator(placeholder.convo).equals(qLocator)) {
                //the convo's locator matches exactly - don't even bother looking for other candidates
                return index;
            }

            if (promotedConvoIndex == null && this.presenter.isLocated(placeholder.convo, qLocator)) {
                //the convo is located by the locator without an exact match
                //still continue looking for exact convo match
                promotedConvoIndex = index;
            } else if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("Found convo at " + placeholder.locator + " but it was not located by the desired locator " + qLocator);
            }
        }

        if (promotedConvoIndex != null) {
            return promotedConvoIndex; //return promoted convo
        }

        if (newConvoIndex != null) {
            return newConvoIndex; //return new convo message if this is the right place for it
        }

        return -1; //no location for convo found
    }

    /**
     * Applies any selection that was recorded while detached, this time with scrolling, since
     * scroll positions need layout.
     */
    @Override
    protected void onLoad() {
        super.onLoad();
        //we are attached now, so the scroll can be applied
        if (this.selectedLocator != null) {
            //scroll to selected convo automatically
            selectAndReveal(this.selectedLocator, true);
        } else {
            //force re-render and calculate visible convos
            renderVisibleConvos();
        }
    }

    /**
     * After re-rendering, sizes the toolbar region to the filter toolbar's measured full height
     * and forces the dock to lay out again at that size.
     */
    @Override
    public void onResize() {
        super.onResize();
        renderVisibleConvos();
        int resultHeight = WebClientUtils.getWidgetFullHeight(this.filterToolbar);
        this.mainDockingPanel.setWidgetSize(this.toolbarContainer, resultHeight);
        this.mainDockingPanel.forceLayout();
    }

    /**
     * Lazy rendering: works out a vertical window, finds the placeholders inside it by binary
     * search on their offsets (these grow with index because the divs are stacked in list order),
     * and renders only those. It does nothing while detached, because offsets and getElementById
     * need the live document.
     */
    @Override
    public void renderVisibleConvos() {
        if (!isAttached()) {
            return;
        }

        //STEP #1
        //calculate top position
        int panelTop = this.panel.getElement().getOffsetTop();
        int scrollTop = this.scrollingContainer.getVerticalScrollPosition();
        final int top = Math.max(panelTop, scrollTop);

        //STEP #2
        //calculate bottom position
        int panelBottom = this.panel.getElement().getOffsetTop() + this.panel.getElement().getClientHeight();
        int scrollBottom = this.scrollingContainer.getVerticalScrollPosition() + this.scrollingContainer.getOffsetHeight();
        // The doubling applies to the absolute position. Scroll 400, container height 600 and a
        // taller panel give min(...) = 1000, so placeholders starting above 2000 are rendered, and
        // the extra look-ahead grows with the scroll position.
        final int bottom = Math.min(panelBottom, scrollBottom) * 2; //make it double so it gets more into the next view

        //STEP #3
        //calculate first visible placeholder: the first one whose bottom edge is at or below the top
        int topIndex = Collections.binarySearch(Lists.transform(this.convoPlaceholders, new Function<ConvoPlaceholder, Integer>() {
            @Override
            public Integer apply(ConvoPlaceholder placeholder) {
                return placeholder.getElement().getOffsetTop() + placeholder.getElement().getOffsetHeight();
            }
        }), top);
        // An exact match keeps that index; otherwise the insertion point is used. With bottoms
        // [100, 250, 400] and top 300, the search returns -3, giving index 2, the first
        // placeholder ending at or below the top.
        final int topPlaceholder = topIndex < 0 ? -(topIndex + 1) : topIndex;

        //STEP #4
        //calculate last visible placeholder: the first one whose top edge is at or below the bottom (excluded from the sublist)
        int bottomIndex = Collections.binarySearch(Lists.transform(this.convoPlaceholders, new Function<ConvoPlaceholder, Integer>() {
            @Override
            public Integer apply(ConvoPlaceholder placeholder) {
                return placeholder.getElement().getOffsetTop();
            }
        }), bottom);
        // With tops [0, 100, 250] and bottom 200, the search gives insertion point 2, and
        // subList(…, 2) leaves out the placeholder starting at 250.
        final int bottomPlaceholder = bottomIndex < 0 ? -(bottomIndex + 1) : bottomIndex;

        //STEP #5
        //cache the visible convos
        final List<ConvoPlaceholder> visibleConvos = this.convoPlaceholders.subList(topPlaceholder, bottomPlaceholder);

        //STEP #6
        //pick the widget the scroll stays anchored to while rendering
        IAbstractFileConvoView scrollingAnchor = null;
        // Prefers the selected widget as the element held steady during rendering, falling back to
        // the first already-rendered widget in range.
        for (ConvoPlaceholder convo : visibleConvos) {
            IAbstractFileConvoView convoWidget = convo.getWidget();
            if (convoWidget == null) {
                continue;
            }

            if (convoWidget.isSelected()) {
                //this is the one giving us the focus for this render
                scrollingAnchor = convoWidget;
                break;
            } else if (scrollingAnchor == null) {
                //save this in case no convos are selected
                scrollingAnchor = convo.widget;
            }
        }

        Runnable renderRunnable = new Runnable() {
            @Override
            public void run() {
                for (ConvoPlaceholder convo : visibleConvos) {
                    FileConvosViewImpl.this.render(convo);
                }
            }
        };

        if (scrollingAnchor != null) {
            WebClientUtils.preserveScroll(renderRunnable, scrollingAnchor.asWidget().getElement());
        } else {
            // With no rendered widget in range, rendering runs without holding any element in
            // place.
            renderRunnable.run();
        }
    }

    /**
     * Does nothing if a widget exists, which also covers the null-convo placeholder because it is
     * given the shared widget before render is called. The presenter builds the widget, a debug id
     * is added if one was set, the div's height becomes auto, and the widget goes into the div by
     * id.
     */
    private void render(ConvoPlaceholder placeholder) {
        if (placeholder.getWidget() != null) {
            return;
        }

        C convo = placeholder.convo;
        assert convo != null;

        IAbstractFileConvoView widget = this.presenter.render(convo);
        if (this.debugId != null) {
            widget.asWidget().ensureDebugId(this.debugId + "." + this.presenter.getDebugId(convo));
        }

        placeholder.setWidget(widget);

        placeholder.getElement().getStyle().setProperty("height", "auto");
        this.panel.add(widget.asWidget(), placeholder.id);
    }

    /**
     * Records the selection even while detached and finishes later in onLoad. Attached, it
     * deselects the old placeholder (removing it if it was the new-conversation one), finds or
     * creates the target, tells the presenter, renders, selects and focuses it, may scroll, and
     * renders the visible range.
     */
    @Override
    public void selectAndReveal(QualifiedLocator locator, boolean reveal) {
        if (this.newConvoPlaceholder != null && this.newConvoPlaceholder.locator.equals(locator)) {
            return; //nothing to do - this is our new convo
        }

        QualifiedLocator oldSelectedLocator = this.selectedLocator;
        this.selectedLocator = locator;

        if (!isAttached()) {
            //delay the actual select
            return;
        }

        if (oldSelectedLocator != null) {
            int placeholderIndex = findPlaceholder(oldSelectedLocator);
            if (placeholderIndex != -1) {
                ConvoPlaceholder placeholder = this.convoPlaceholders.get(placeholderIndex);

                if (placeholder.convo == null) {
                    //remove this new convo widget as soon as it's no longer selected
                    assert placeholder.widget == NEW_CONVO_WIDGET;
                    //remove visually
                    this.panel.remove(NEW_CONVO_WIDGET); //need to remove, otherwise it thinks it's a child of panel
                    placeholder.getElement().removeFromParent();
                    // Removing the placeholder shifts later indices, which is why the new
                    // selection is searched only after this.
                    this.convoPlaceholders.remove(placeholderIndex);
                    this.newConvoPlaceholder = null;

                    //move the widget back to a location
                    this.panel.add(NEW_CONVO_WIDGET, this.newConvoDiv);
                }

                IAbstractFileConvoView widget = placeholder.getWidget();
                if (widget != null) {
                    widget.setSelected(false);
                }
            }
        }

        // A negative index means no conversation matches, so a null-convo placeholder is inserted
        // at the locator and the shared widget moves into it.
        int placeholderIndex = findPlaceholder(this.selectedLocator);
        ConvoPlaceholder placeholder;
        if (placeholderIndex < 0) {
            //convo not found (it does not exist yet) - create a new convo placeholder for it
            this.newConvoPlaceholder = insertPlaceholder(null, this.selectedLocator);
            placeholder = this.newConvoPlaceholder;

            placeholder.getElement().getStyle().setProperty("height", "auto");
            //move the widget from its default place
            this.panel.remove(NEW_CONVO_WIDGET);
            this.panel.add(NEW_CONVO_WIDGET, placeholder.id);
            placeholder.setWidget(NEW_CONVO_WIDGET);
        } else {
            placeholder = this.convoPlaceholders.get(placeholderIndex);

            // The found placeholder has a conversation here, since the old new-conversation
            // placeholder was removed above and findPlaceholder prefers real conversations.
            QualifiedLocator convoLocator = this.presenter.getLocator(placeholder.convo);
            //if a coordinate was used - then keep that coordinate
            if (!LocatorType.COORDINATE.equals(convoLocator.getLocator().getType())) {
                this.selectedLocator = convoLocator;
            }
        }

        // The presenter receives the final locator, which may be the conversation's own instead of
        // the one passed in.
        this.presenter.updateSelectedLocator(this.selectedLocator);

        render(placeholder);
        assert placeholder.getWidget() != null : "We should now have rendered the convo widget";
        placeholder.getWidget().setSelected(true);
        placeholder.getWidget().focus();

        if (reveal) {
            //calculate scroll position
            int maxScroll = this.scrollingContainer.getMaximumVerticalScrollPosition();
            final int verticalScroll;

            if (this.firstReveal) {
                //one time scroll to the top
                verticalScroll = placeholder.getWidget().asWidget().getElement().getOffsetTop();
                this.firstReveal = false;
            } else {
                //JUMP to center of the selected coordinate
                int positionToCenter = placeholder.getWidget().getCenterPosition();

                //center position
                verticalScroll = positionToCenter - Window.getClientHeight() / 2;
            }

            if (verticalScroll < 0) {
                this.scrollingContainer.setVerticalScrollPosition(0);
            } else if (verticalScroll > maxScroll) {
                this.scrollingContainer.setVerticalScrollPosition(maxScroll);
            } else {
                this.scrollingContainer.setVerticalScrollPosition(verticalScroll);
            }
        }

        //force re-render and calculate visible convos
        renderVisibleConvos();
    }

    /**
     * Scrolling brings new placeholders into view, so they are rendered; the event is then fired
     * again on RootPanel so handlers there also see container scrolls.
     */
    @UiHandler("scrollingContainer")
    void onScroll(ScrollEvent event) {
        //force re-render and calculate visible convos
        renderVisibleConvos();

        RootPanel.get().fireEvent(event);
    }

    /**
     * Re-selects the current locator with scrolling; with no conversation there, this shows and
     * focuses the shared new-conversation widget.
     */
    @Override
    public void shortcutCreateComment() {
        if (this.selectedLocator == null) {
            return;
        }

        selectAndReveal(this.selectedLocator, true);
    }

    /**
     * Reveals the current selection, then opens the defect panel of the widget at the found
     * placeholder; it returns early when nothing is selected, no placeholder is found, or the
     * placeholder has no widget.
     */
    @Override
    public void shortcutCreateDefect() {
        if (this.selectedLocator == null) {
            return;
        }
        selectAndReveal(this.selectedLocator, true);

        //check if the selected convo already exists on this view...if it does not exist yet then we will not open the defect panel
        int index = findPlaceholder(this.selectedLocator);
        if (index < 0) {
            return;
        }

        ConvoPlaceholder placeholder = this.convoPlaceholders.get(index);
        if (placeholder.getWidget() == null) {
            return;
        }

        placeholder.getWidget().getForm().openDefectPanel();
    }

    /**
     * Starts a mark-all-read request only if none is waiting, and shows the waiting text until
     * setWhyNotAllowedToMarkAllRead reports that nothing is unread.
     */
    @UiHandler("markAllReadAnchorBottom")
    void onMarkAllReadAnchorClick(ClickEvent event) {
        if (!this.markAllReadWaiting) {
            this.setMarkAllReadWaiting(true);
            this.presenter.markAllRead();
        }
    }

    /**
     * Builds the set of states from the pressed buttons, sends it to the presenter and re-renders.
     * Pressing open defects and unread gives {OPEN_DEFECTS, UNREAD}.
     */
    private void convoToggleChanged(ToolToggleButton button) {
        if (button != null) {
            updateToggleTitle(button);
        }

        Set<FileConvoState> expandStates = EnumSet.noneOf(FileConvoState.class);

        for (Map.Entry<ToolToggleButton, FileConvoState> entry : this.BUTTON_CONVO_STATE_MAP.entrySet()) {
            if (entry.getKey().isDown()) {
                expandStates.add(entry.getValue());
            }
        }

        this.presenter.expandConvos(expandStates);
        //re-render due to preference change
        renderVisibleConvos();
    }

    /**
     * Each toggle handler below passes its own button so only that tooltip is refreshed before the
     * state set is recomputed.
     */
    @UiHandler("openDefectsToggle")
    void onOpenDefectsToggleValueChange(ValueChangeEvent<Boolean> event) {
        convoToggleChanged(this.openDefectsToggle);
    }

    /**
     * The toggles are also exposed as HasValue so their pressed state can be read or set from
     * outside.
     */
    @Override
    public HasValue<Boolean> getOpenDefectsToggle() {
        return openDefectsToggle;
    };

    @UiHandler("fixedDefectsToggle")
    void onFixedDefectsToggleValueChange(ValueChangeEvent<Boolean> event) {
        convoToggleChanged(this.fixedDefectsToggle);
    }

    @Override
    public HasValue<Boolean> getFixedDefectsToggle() {
        return fixedDefectsToggle;
    };

    @UiHandler("externalDefectsToggle")
    void onExternalDefectsToggleValueChange(ValueChangeEvent<Boolean> event) {
        convoToggleChanged(this.externalDefectsToggle);
    }

    @Override
    public HasValue<Boolean> getExternalDefectsToggle() {
        return externalDefectsToggle;
    };

    @UiHandler("commentsToggle")
    void onCommentsToggleValueChange(ValueChangeEvent<Boolean> event) {
        convoToggleChanged(this.commentsToggle);
    }

    @Override
    public HasValue<Boolean> getCommentsToggle() {
        return commentsToggle;
    };

    @UiHandler("unreadToggle")
    void onUnreadToggleValueChange(ValueChangeEvent<Boolean> event) {
        convoToggleChanged(this.unreadToggle);
    }

    @Override
    public HasValue<Boolean> getUnreadToggle() {
        return unreadToggle;
    }

    @UiHandler("acceptedToggle")
    void onAcceptedToggleValueChange(ValueChangeEvent<Boolean> event) {
        convoToggleChanged(this.acceptedToggle);
    }

    @Override
    public HasValue<Boolean> getAcceptedToggle() {
        return acceptedToggle;
    }

    /**
     * A pressed toggle sends false for marker visibility, and its tooltip then offers to show
     * them; released, it sends true and offers to hide.
     */
    @UiHandler("showMarkersToggle")
    void onShowMarkersToggleValueChange(ValueChangeEvent<Boolean> event) {
        this.presenter.setMarkersVisible(!this.showMarkersToggle.isDown());
        if (this.showMarkersToggle.isDown()) {
            this.showMarkersToggle.setTitle("Show Marker");
        } else {
            this.showMarkersToggle.setTitle("Hide Marker");
        }

    }

    /**
     * Disables both navigation buttons through a fresh aggregator handed to the listener before
     * asking it to move; nothing happens without a listener.
     */
    @UiHandler("prevButton")
    void onPrevButtonClick(ClickEvent event) {
        if (this.toolbarListener != null) {
            ConvosElementsAggregator aggregator = new ConvosElementsAggregator(Arrays.asList(this.nextButton, this.prevButton));
            aggregator.disableAllElements();
            this.toolbarListener.setWidgetElements(aggregator);
            this.toolbarListener.onNavigateToPreviousLocation();
        }
    }

    /**
     * Same sequence as the previous button, ending with a request for the next location.
     */
    @UiHandler("nextButton")
    void onNextButtonClick(ClickEvent event) {
        if (this.toolbarListener != null) {
            ConvosElementsAggregator aggregator = new ConvosElementsAggregator(Arrays.asList(this.nextButton, this.prevButton));
            aggregator.disableAllElements();
            this.toolbarListener.setWidgetElements(aggregator);
            this.toolbarListener.onNavigateToNextLocation();
        }
    }

    @Override
    public void enableDocumentAndImageDisplayOptions(boolean enabled) {
        // Only shows or hides the markers toggle; its pressed state is unchanged.
        this.showMarkersToggle.setVisible(enabled);
    }

    /**
     * Rewrites the three defect tooltips with the given plural; "Issues" gives "conversations with
     * open Issues". The titles are refreshed at once.
     */
    @Override
    public void setDefectsLabelPlural(String defectsLabelPlural) {
        TOGGLE_TEXTS.put(openDefectsToggle, "conversations with open " + defectsLabelPlural);
        TOGGLE_TEXTS.put(fixedDefectsToggle, "conversations with fixed " + defectsLabelPlural);
        TOGGLE_TEXTS.put(externalDefectsToggle, "conversations with external " + defectsLabelPlural);

        updateToggleTitle(openDefectsToggle);
        updateToggleTitle(fixedDefectsToggle);
        updateToggleTitle(externalDefectsToggle);
    }

    /**
     * Class names for the placeholder divs and the default new-conversation div, supplied by the
     * bound CSS resource.
     */
    interface IFileConvosStyle extends CssResource {
        String convoPlaceholder();

        String newConvoDiv();
    }

}
