/*
 * Builds the materials section of a review summary page as a GWT composite. A UiBinder template
 * supplies the widgets, and this class fills the upload and download drop-down menus, adds and
 * removes per-SCM child views, and opens dialogs for attaching changelists and URLs, uploading
 * files or reading local-client instructions. User actions are forwarded to the MaterialsActivity
 * presenter, which must be set through setPresenter before any handler that uses it runs. SCM
 * views added before a debug id is known wait in scmDebugIds until onEnsureDebugId assigns their
 * ids. The done button collects checked hide checkboxes from the page and sends their version ids
 * to the presenter.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.builder.client.DomBuilderFactory;
import com.google.gwt.dom.builder.client.DomLIBuilder;
import com.google.gwt.dom.builder.shared.AnchorBuilder;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.UListElement;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.unversioned.IScmConfig;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.progress.ProgressIndicator;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.reviewsummary.header.HeaderViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.materials.dnd.MaterialsDragAndDropViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.materials.scms.IScmView;
import com.welvitro.ccollab.webclient.reviewsummary.materials.scms.ScmViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadListenerEx;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.UploadFilesDialog;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.UploadSummary;
import com.welvitro.scm.impl.SCMSubmittedChangelistText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MaterialsViewImpl extends Composite implements IMaterialsView {
    interface MaterialsViewImplUiBinder extends UiBinder<Widget, MaterialsViewImpl> {
    }

    /**
     * CSS resource declared in the template; its materialsActionButton class is added to every
     * menu anchor built in newListItem.
     */
    interface IStyle extends CssResource {
        String materialsActionButton();
    }

    /**
     * SafeHtml templates escape their String and int arguments into the markup, so titles and ids
     * cannot inject tags.
     */
    interface HTMLTemplates extends SafeHtmlTemplates {
        @Template("<div><div class=\"{0}\"></div><div class=\"{1}\">{2}</div></div>")
        SafeHtml getMenuItemTemplate(String iconClass, String labelClass, String text);

        /**
         * Help text for the local-changes dialog; each of the three links opens in a new window.
         */
        @Template("<div>Upload your local files using the <a target=\"_blank\" href=\"{0}\">command-line client</a>, <a target=\"_blank\" href=\"{1}\">GUI Client</a>, or <a target=\"_blank\" href=\"{2}\">P4V</a> integration, attaching to:</div>")
        SafeHtml getHelpTemplate(SafeUri commandLineUrl, SafeUri guiUrl, SafeUri p4vUrl);

        @Template("<div style=\"margin-top: 10px\"><b>Review # {0}</b></div>")
        SafeHtml getReviewIdTemplate(int reviewId);
    }

    /**
     * GWT.create picks the generated implementation at compile time, and one instance is shared by
     * all views.
     */
    private static final HTMLTemplates TEMPLATES = GWT.<HTMLTemplates> create(HTMLTemplates.class);
    /**
     * Joined with the SCM token to form a dialog style name, e.g. "attachChangelist-git".
     */
    private static final String STYLE_ATTACH_CHANGELIST_PREFIX = "attachChangelist-";
    /**
     * Gap in pixels: when a menu's bottom edge is this close to the window bottom or past it, the
     * menu is flipped upward.
     */
    private static final int ULIST_PADDING_BOTTOM = 30;
    /**
     * Maps an SCM token to the plural word used in the attach prompt; a token outside these four
     * keys makes get return null, which string concatenation renders as "null".
     */
    private static final ImmutableMap<String, String> SCM_CHANGELIST_TEXT = ImmutableMap.<String, String> builder()
            .put("perforce", SCMSubmittedChangelistText.PERFORCE.plural)
            .put("subversion", SCMSubmittedChangelistText.SUBVERSION.plural)
            .put("git", SCMSubmittedChangelistText.GIT.plural)
            .put("clearcase", SCMSubmittedChangelistText.CLEARCASE.plural).build();

    private static IWebclientResources COMMON_RESOURCES = GWT.<IWebclientResources> create(IWebclientResources.class);
    private static IWebclientStyle COMMON_STYLE = COMMON_RESOURCES.style();
    private static HeaderViewImpl.IResources HEADER_RESOURCES = GWT.<HeaderViewImpl.IResources> create(HeaderViewImpl.IResources.class);
    private static IMaterialsResources RESOURCES = GWT.<IMaterialsResources> create(IMaterialsResources.class);

    static {
        // Injects the stylesheets once per page, before any instance renders, so the class names
        // used below resolve.
        RESOURCES.style().ensureInjected();
        HEADER_RESOURCES.style().ensureInjected();
        COMMON_STYLE.ensureInjected();
    }

    private static MaterialsViewImplUiBinder uiBinder = GWT.<MaterialsViewImplUiBinder> create(MaterialsViewImplUiBinder.class);

    @UiField
    IStyle style;

    @UiField
    Section section;
    @UiField
    FlowPanel scmsFlowPanel;
    @UiField
    MaterialsDragAndDropViewImpl materialsDnDView;
    @UiField
    UploadSummary uploadSummary;
    @UiField
    Button editButton;
    @UiField
    Button doneButton;
    @UiField
    Label hidedFilesCount;
    /**
     * Raw DOM list rather than a widget; its items are built with DomBuilder and get click
     * listeners attached directly.
     */
    @UiField
    UListElement uploadButtonItems;
    @UiField
    HTMLPanel uploadButton;
    @UiField
    HTMLPanel downloadButton;
    @UiField
    UListElement downloadButtonItems;
    @UiField
    Label noMaterailsLabel;
    @UiField
    FlowPanel uploadButtonContainer;
    @UiField
    HTMLPanel uploadButtonContent;
    @UiField
    FlowPanel downloadButtonContainer;
    @UiField
    HTMLPanel downloadButtonContent;

    /**
     * Null until setPresenter is called; the handlers and dialogs dereference it without a check.
     */
    private MaterialsActivity presenter;
    /**
     * SCM views created while debugId was still unset, each mapped to the id used to name it
     * later.
     */
    private Map<IScmView, String> scmDebugIds = Maps.newHashMap();
    /**
     * Base debug id, null until onEnsureDebugId runs; addScm and the attach dialog test it before
     * deriving child ids.
     */
    private String debugId;
    /**
     * Non-null exactly while progress is shown, so setProgressVisible uses its nullness as the
     * current state.
     */
    private ProgressIndicator progressIndicator;
    /**
     * Makes setAllowHideFiles act only on its first call.
     */
    private boolean isAllowedHideFilesInitialized = false;
    private String downloadFilesUrl;
    private String downloadDiffUrl;

    public MaterialsViewImpl() {
        // Must come first so that every @UiField is populated before the lines below touch them.
        initWidget(uiBinder.createAndBindUi(this));
        section.addOpenHandler(new OpenHandler<DisclosurePanel>() {
            @Override
            public void onOpen(OpenEvent<DisclosurePanel> event) {
                // Opening the section asks the presenter to refresh participants, so the presenter
                // must be set before the user can open it.
                presenter.updateParticipants();
            }
        });
        // Gives the drag-and-drop view a back-reference to this view.
        materialsDnDView.setMaterialsViewImpl(this);

        // Moves each content element into its container at the DOM level, outside the widget
        // hierarchy.
        DOM.appendChild(uploadButtonContainer.getElement(), uploadButtonContent.getElement());
        DOM.appendChild(downloadButtonContainer.getElement(), downloadButtonContent.getElement());
        uploadButton.addDomHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                // Top is cleared first so the list is measured at its default position; otherwise
                // a list flipped on an earlier hover would be measured in its shifted place.
                // Example: window height 800 and list bottom at 780 leave 20, which is at most 30,
                // so a 120px list gets top -120px and opens upward.
                uploadButtonItems.getStyle().clearTop();
                if (Window.getClientHeight() - uploadButtonItems.getAbsoluteBottom() <= ULIST_PADDING_BOTTOM) {
                    uploadButtonItems.getStyle().setTop(-uploadButtonItems.getOffsetHeight(), Style.Unit.PX);
                }
            }
        }, MouseOverEvent.getType());

        downloadButton.addDomHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                // Same flip logic as the upload menu, applied to the download list.
                downloadButtonItems.getStyle().clearTop();
                if (Window.getClientHeight() - downloadButtonItems.getAbsoluteBottom() <= ULIST_PADDING_BOTTOM) {
                    downloadButtonItems.getStyle().setTop(-downloadButtonItems.getOffsetHeight(), Style.Unit.PX);
                }
            }
        }, MouseOverEvent.getType());

    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        materialsDnDView.ensureDebugId(baseID + ".materialsDnD");
        uploadSummary.ensureDebugId(baseID + ".uploadSummary");
        scmsFlowPanel.ensureDebugId(baseID + ".scms");
        // Gives pending SCM views their ids, then clears the map; SCM views added after this point
        // get their ids in addScm because debugId is now set.
        for (Map.Entry<IScmView, String> entry : scmDebugIds.entrySet()) {
            entry.getKey().asWidget().ensureDebugId(baseID + ".scm-" + entry.getValue());
        }
        scmDebugIds.clear();
        debugId = baseID;
        editButton.ensureDebugId(baseID + ".editButton");
        doneButton.ensureDebugId(baseID + ".doneButton");
    }

    @Override
    public void setUploadOptions(ArrayList<IScmConfig> scmConfigsForUpload, boolean supportsAttachUrl, boolean isSimulinkEnabled) {
        // Clears the old entries so repeated calls do not stack duplicates. Resulting order: one
        // entry per SCM config in list order, then Files, optional Simulink, optional URL, and
        // Local Changes last.
        uploadButtonItems.removeAllChildren();
        for (final IScmConfig scmConfig : scmConfigsForUpload) {
            createScmMenuItem(uploadButtonItems, scmConfig);
        }
        createFileMenuItem(uploadButtonItems);
        if (isSimulinkEnabled) {
            createSimulinkMenuItem(uploadButtonItems);
        }
        if (supportsAttachUrl) {
            createUrlMenuItem(uploadButtonItems);
        }
        createClientInfoMenuItem(uploadButtonItems);
    }

    @Override
    public void setEditMode(boolean edit) {
        // setStyleName with a flag adds or removes the class; the two classes are always set to
        // opposite states.
        setStyleName(COMMON_STYLE.sectionEditMode(), edit);
        setStyleName(COMMON_STYLE.sectionViewMode(), !edit);
    }

    /**
     * Builds an li holding a styled anchor with the given title and appends it to the raw list.
     * Since the element is not a widget, sinkEvents must enable ONCLICK and setEventListener must
     * attach the listener directly, or clicks would never reach it.
     */
    private void newListItem(UListElement parent, String title, EventListener eventListener) {
        DomBuilderFactory builderFactory = DomBuilderFactory.get();

        DomLIBuilder builder = builderFactory.createLIBuilder();

        AnchorBuilder anchorBuilder = builder.startAnchor();
        anchorBuilder.className(COMMON_STYLE.actionButton() + " " + style.materialsActionButton());
        anchorBuilder.text(title);
        anchorBuilder.end();
        builder.end();

        Element result = builder.finish();
        parent.appendChild(result);

        Event.sinkEvents(result, Event.ONCLICK);
        Event.setEventListener(result, eventListener);
    }

    private void createClientInfoMenuItem(UListElement parent) {
        newListItem(parent, "Local Changes", new EventListener() {
            @Override
            public void onBrowserEvent(Event event) {
                // Only ONCLICK is sunk, but the type is still checked before the dialog opens.
                String eventType = event.getType();
                if (eventType.equalsIgnoreCase("click"))
                    showExternalClientDialog();
            }
        });
    }

    /**
     * The config is captured so that each item opens the attach dialog for its own SCM.
     */
    private void createScmMenuItem(UListElement parent, final IScmConfig scmConfig) {
        newListItem(parent, scmConfig.getTitle(), new EventListener() {
            @Override
            public void onBrowserEvent(Event event) {
                String eventType = event.getType();
                if (eventType.equalsIgnoreCase("click"))
                    showAttachChangelistDialog(scmConfig);
            }
        });
    }

    private void createFileMenuItem(UListElement parent) {
        newListItem(parent, "Files", new EventListener() {
            @Override
            public void onBrowserEvent(Event event) {
                String eventType = event.getType();
                if (eventType.equalsIgnoreCase("click"))
                    showUploadFilesDialog("files");
            }
        });
    }

    private void createSimulinkMenuItem(UListElement parent) {
        newListItem(parent, "Simulink Archives", new EventListener() {
            @Override
            public void onBrowserEvent(Event event) {
                String eventType = event.getType();
                if (eventType.equalsIgnoreCase("click"))
                    showUploadFilesDialog("simulink");
            }
        });
    }

    private void createUrlMenuItem(UListElement parent) {
        newListItem(parent, "URL", new EventListener() {
            @Override
            public void onBrowserEvent(Event event) {
                String eventType = event.getType();
                if (eventType.equalsIgnoreCase("click"))
                    showAttachURLDialog();
            }
        });
    }

    @Override
    public void setDownloadFilesUrl(String url) {
        downloadFilesUrl = url;
    }

    @Override
    public void setDownloadDiffUrl(String url) {
        downloadDiffUrl = url;
    }

    @Override
    public void setProgressVisible(boolean show) {
        // Nothing to do when the requested state already holds: show is true with an indicator
        // present, or false with none.
        if (show == (progressIndicator != null)) {
            return;
        }

        if (show) {
            progressIndicator = new ProgressIndicator();
            // The indicator lives in the SCM panel, so it counts toward that panel's widget count
            // while shown.
            scmsFlowPanel.add(progressIndicator);
        }

        else {
            scmsFlowPanel.remove(progressIndicator);
            progressIndicator = null;
        }
    }

    @Override
    public IScmView addScm(String id) {
        // Drops the empty-state label; removing a widget that is not a child has no effect.
        scmsFlowPanel.remove(noMaterailsLabel);
        ScmViewImpl scmView = new ScmViewImpl();
        scmsFlowPanel.add(scmView);

        // With the base id known the id is set at once; otherwise it is deferred to
        // onEnsureDebugId.
        if (!Strings.isNullOrEmpty(debugId)) {
            scmView.ensureDebugId(debugId + ".scm-" + id);
        } else {
            scmDebugIds.put(scmView, id);
        }

        return scmView;
    }

    @Override
    public void removeScm(IScmView scmView) {
        scmsFlowPanel.remove(scmView);
        scmDebugIds.remove(scmView);
        // The label returns only when the panel is empty, so it stays hidden while a progress
        // indicator is shown.
        if (scmsFlowPanel.getWidgetCount() == 0) {
            scmsFlowPanel.add(noMaterailsLabel);
        }
    }

    @Override
    public MaterialsActivity getPresenter() {
        return presenter;
    }

    @Override
    public void setPresenter(MaterialsActivity presenter) {
        this.presenter = presenter;
    }

    @Override
    public void reset() {
        // Clears only the download URLs, which makes both download actions no-ops until new URLs
        // are set.
        setDownloadDiffUrl(null);
        setDownloadFilesUrl(null);
    }

    @Override
    public MaterialsDragAndDropViewImpl getMaterialsDnDView() {
        return materialsDnDView;
    }

    @Override
    public IUploadListenerEx getUploadSummary() {
        // Pushes the current presenter into the summary each time it is fetched, so a presenter
        // set later still reaches it.
        uploadSummary.setMaterialsActivity(getPresenter());
        return uploadSummary;
    }

    @Override
    public void popupError(String title, String message) {
        PopupErrorHandler.popupError(title, message, null);
    }

    @UiHandler("editButton")
    void onEditButtonClick(ClickEvent event) {
        // Edit mode is entered only when the presenter allows it; otherwise an error popup
        // explains the restriction.
        if (presenter.isPossibleEditMode()) {
            presenter.setEditMode(true);
        } else {
            PopupErrorHandler.popupError("Edit files mode restricted",
                    "'Edit files' mode is possible only if all changelists are in 'Overlay' mode.", null);
        }
    }

    @UiHandler("doneButton")
    void onDoneButtonClick(ClickEvent event) {
        // Scans every input in the document, not only this view, for checked checkboxes named
        // "hidecheck". A value must be an optional minus sign and digits: "42" gives 42, "-3"
        // gives -3, "4a" is skipped. A digit string beyond int range still passes the regex and
        // makes parseInt throw NumberFormatException.
        final String HIDE_FILE_CHECKBOX_NAME = "hidecheck";
        // get all input elements
        NodeList<Element> nl = Document.get().getElementsByTagName("input");
        // A set, so repeated values on several checkboxes are sent once.
        Set<Integer> hiddenVersions = new HashSet<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element el = nl.getItem(i);
            if (el.getTagName().toUpperCase().equals("INPUT") && el.getPropertyString("type").toUpperCase().equals("CHECKBOX")
                    && HIDE_FILE_CHECKBOX_NAME.equals(el.getPropertyString("name")) && el.getPropertyBoolean("checked")) {
                String nodeValue = el.getPropertyString("value");
                if (null != nodeValue && nodeValue.matches("^-?\\d+$")) {
                    int value = Integer.parseInt(nodeValue);
                    hiddenVersions.add(value);
                }
            }
        }
        // pass the version ids of the checked files to the presenter
        presenter.hideVersions(hiddenVersions, presenter.getReviewId());
        // switch to view part
        presenter.setEditMode(false);
    }

    @UiHandler("downloadFilesActionItem")
    public void downloadFilesActionItemClick(ClickEvent event) {
        // No URL set, or an empty one, means the click does nothing; otherwise the current window
        // navigates to the URL.
        if (Strings.isNullOrEmpty(downloadFilesUrl))
            return;

        Window.Location.assign(downloadFilesUrl);
    }

    @UiHandler("downloadDiffActionItem")
    public void downloadDiffActionItemClick(ClickEvent event) {
        if (Strings.isNullOrEmpty(downloadDiffUrl))
            return;

        Window.Location.assign(downloadDiffUrl);
    }

    @Override
    public void setAllowHideFiles(boolean isAllowedHideFiles) {
        // Later calls are ignored, so the first value decides the buttons for the lifetime of this
        // view.
        if (isAllowedHideFilesInitialized) {
            return;
        }

        // Always starts in view mode before the buttons are configured.
        setEditMode(false);

        if (isAllowedHideFiles) {
            editButton.setEnabled(true);
        } else {
            editButton.setVisible(false);
            hidedFilesCount.setVisible(false);
        }

        isAllowedHideFilesInitialized = true;
    }

    @Override
    public void setHiddenFilesCount(int count) {
        // E.g. count 3 gives "(3 hidden files)"; the section is then told that its header widget
        // changed.
        hidedFilesCount.setText("(" + count + " hidden files)");
        section.onSectionHeaderWidgetDataChanged(hidedFilesCount);
    }

    private void showExternalClientDialog() {
        StandardDialog dialog = new StandardDialog();
        FlowPanel panel = new FlowPanel();
        // Help-page URLs are wrapped as SafeUri as-is, without sanitizing, and fill the three
        // links of the help template.
        panel.add(new HTML(TEMPLATES.getHelpTemplate(UriUtils.fromTrustedString(WebClientUtils.getUrlToHelpPage("cmdline-commands", false)),
                UriUtils.fromTrustedString(WebClientUtils.getUrlToHelpPage("ccollabgui", false)),
                UriUtils.fromTrustedString(WebClientUtils.getUrlToHelpPage("perforce-overview", false)))));
        // Shows the review number that local uploads should attach to.
        panel.add(new HTML(TEMPLATES.getReviewIdTemplate(presenter.getReviewId())));
        dialog.setText("Upload Local Changes");
        dialog.setWidget(panel);
        dialog.setModal(true);
        dialog.setGlassEnabled(true);
        dialog.getCancelButton().setVisible(false);
        dialog.center();
    }

    private void showAttachChangelistDialog(final IScmConfig scmConfig) {
        // The dialog holds a hidden loading indicator and a content panel with the prompt and the
        // text box; submitting swaps which one is visible.
        final TextBox changelist = new TextBox();
        InlineLabel label = new InlineLabel("Enter the " + getChangelistText(scmConfig) + " you wish to attach, separated by space:");
        FlowPanel panel = new FlowPanel();
        final ProgressIndicator loading = new ProgressIndicator();
        final FlowPanel contentPanel = new FlowPanel();
        loading.setVisible(false);
        loading.getElement().getStyle().setPropertyPx("maxWidth", 500);
        panel.add(loading);
        contentPanel.add(label);
        contentPanel.add(changelist);
        panel.add(contentPanel);

        final MaterialsDialog dialog = new MaterialsDialog("Attach changes from " + scmConfig.getTitle());
        final Button okButton = new Button("Attach");
        // Attach stays disabled until the box has text; both blur and key-up re-check, so text
        // pasted with the mouse enables it on blur.
        okButton.setEnabled(false);
        dialog.setButtons(okButton);
        dialog.setCenterWidget(panel);
        // SCM-specific class, e.g. "attachChangelist-perforce", which the image's look depends on.
        dialog.addStyleName(STYLE_ATTACH_CHANGELIST_PREFIX + scmConfig.getScmToken());
        HTMLPanel img = new HTMLPanel("");
        // only the common image class; the SCM-specific look comes from the dialog's style name
        img.addStyleName(RESOURCES.style().image());
        dialog.setImage(img);
        dialog.setModal(true);
        dialog.setGlassEnabled(true);
        // Debug ids are set only once the view's base id is known.
        if (debugId != null) {
            dialog.ensureDebugId(debugId + ".attachChangelistFromServerDialog");
            loading.ensureDebugId(debugId + ".attachChangelistFromServerDialog.loadingIndicator");
            panel.ensureDebugId(debugId + ".attachChangelistFromServerDialog.panel");
            label.ensureDebugId(debugId + ".attachChangelistFromServerDialog.label");
            changelist.ensureDebugId(debugId + ".attachChangelistFromServerDialog.changelist");
        }
        changelist.addBlurHandler(new BlurHandler() {
            @Override
            public void onBlur(BlurEvent event) {
                okButton.setEnabled(!changelist.getText().isEmpty());
            }
        });

        changelist.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                okButton.setEnabled(!changelist.getText().isEmpty());
            }
        });

        okButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Disabling the button blocks a second submit; the dialog is re-centered because
                // swapping in the indicator changes its size.
                okButton.setEnabled(false);
                loading.setVisible(true);
                contentPanel.setVisible(false);
                dialog.center();
                // The text is sent as typed; the dialog closes only through onSuccess.
                presenter.attachChangelistFromServer(scmConfig.getScmConfigId(), changelist.getText(), new SuccessCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        dialog.hide();
                    }
                });
            }
        });

        dialog.center();
    }

    private String getChangelistText(IScmConfig scmConfig) {
        // Looks up the plural changelist word by SCM token in the fixed map.
        return SCM_CHANGELIST_TEXT.get(scmConfig.getScmToken());
    }

    private void showUploadFilesDialog(String mode) {
        UploadFilesDialog dialog = new UploadFilesDialog(this, mode);
        // The dialog's upload handler is registered with the presenter before the dialog is shown.
        presenter.addUploadListeners(dialog.getUploadHandler());
        dialog.center();
    }

    private void showAttachURLDialog() {
        // URL dialog: Test opens the entered URL in a new window, and Attach sends it to the
        // presenter and closes the dialog.
        final MaterialsDialog dialog = new MaterialsDialog("Attach URL");
        Anchor testUrl = new Anchor("Test");
        testUrl.setTarget("_blank");
        final Anchor accept = new Anchor("Attach");
        testUrl.addStyleName(COMMON_STYLE.button());
        accept.addStyleName(COMMON_STYLE.button());
        accept.setEnabled(false);
        FlowPanel buttons = new FlowPanel();
        buttons.add(testUrl);
        buttons.add(accept);
        InlineLabel label = new InlineLabel("Enter the URL you wish to attach:");
        final TextBox url = new TextBox();
        url.addStyleName(RESOURCES.style().inputUrl());
        FlowPanel panel = new FlowPanel();
        panel.add(label);
        panel.add(url);
        url.addBlurHandler(new BlurHandler() {
            @Override
            public void onBlur(BlurEvent event) {
                String validUrl = getValidURL(url.getText());
                url.setText(validUrl);
                testUrl.setHref(validUrl);
                accept.setEnabled(!validUrl.isEmpty());
            }
        });

        url.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                // Key-up uses the raw text without the scheme prefix; only blur normalizes it.
                testUrl.setHref(url.getText());
                testUrl.setHref(url.getText());
                accept.setEnabled(!url.getText().isEmpty());
            }
        });
        accept.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // Reads the text at click time, so what is sent is whatever the box holds then.
                presenter.attachURL(url.getText());
                dialog.hide();
            }
        });
        dialog.setImage(new Image(RESOURCES.urlIcon()));
        dialog.setButtons(buttons);
        dialog.setCenterWidget(panel);
        dialog.center();
    }

    private String getValidURL(String url) {
        if (!url.isEmpty() && !url.contains("://")) {
            url = "http://" + url;
        }
        return url;
    }
}
