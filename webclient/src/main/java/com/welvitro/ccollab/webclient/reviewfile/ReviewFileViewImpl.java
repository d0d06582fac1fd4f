/*
 * Builds the GWT screen for reviewing one file: a split layout with a conversations panel beside a
 * dock panel that holds the file toolbar and comparison-mode header above the diff area. The
 * constructor binds the UiBinder template, sets DOM ids, initialises the toolbar and header, and
 * wires keyboard shortcuts, the wrap list box and window resizing. Most user actions go to the
 * presenter, so setPresenter must be called before shortcuts fire or the new-revision dialog is
 * clicked. setDiff swaps the diff widget, and every resize path ends in a deferred recomputation
 * of the toolbar region's height.
 */
package com.welvitro.ccollab.webclient.reviewfile;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiFactory;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimpleLayoutPanel;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.convos.FileConvosViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.convos.IFileConvosView;
import com.welvitro.ccollab.webclient.reviewfile.diff.IAbstractDiffView;
import com.welvitro.ccollab.webclient.reviewfile.fileHeader.FileComparationModeView;
import com.welvitro.ccollab.webclient.reviewfile.fileHeader.FileComparationModeViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.FileToolbarView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.FileToolbarViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.IFileOptionsView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.WrappingOption;
import com.welvitro.ccollab.webclient.shortcut.IKeyShortCutTypeVisitor;
import com.welvitro.ccollab.webclient.shortcut.KeyShortCutType;
import com.welvitro.ccollab.webclient.shortcut.KeyShortCuts;

public class ReviewFileViewImpl extends ResizeComposite implements IReviewFileView, IHasDebugName
{
    private static ReviewFileViewImplUiBinder uiBinder = GWT.create(ReviewFileViewImplUiBinder.class);
    /**
     * One checkbox per view, returned by getWrapLinesOption and placed in the options view by
     * addOptions only when the current diff has wrappable text lines.
     */
    private final CheckBox wrapLinesCheckbox = new CheckBox("Wrap Lines");
    @UiField
    IWebclientResources common;
    @UiField
    IReviewFileStyle style;
    @UiField
    SplitLayoutPanel contentLayoutPanel;
    @UiField
    FileConvosViewImpl convos;
    @UiField
    DockLayoutPanel diffLayoutPanel;
    @UiField
    SimpleLayoutPanel diffPanel;
    @UiField
    FlowPanel toolbarContainer;
    @UiField
    FileToolbarViewImpl fileToolbar;
    @UiField
    FileComparationModeViewImpl fileComparationModeHeader;
    /**
     * Starts as PROMPT and changes only through setWrapOption, which is called either by the
     * presenter or by the wrap list box's change handler.
     */
    private WrappingOption wrappingOption = WrappingOption.PROMPT;
    /**
     * Stays null until onEnsureDebugId runs; setDiff and the new-revision dialog build their debug
     * ids from it.
     */
    private String debugId;
    private ReviewFileActivity presenter;
    /**
     * The diff widget currently shown, or null; while it is null resizeDiffLayoutPanel does
     * nothing.
     */
    private IAbstractDiffView<?, ?> diff;
    private IKeyShortCutTypeVisitor<Void> iKeyShortCutTypeVisitor;
    /**
     * Holds the registration from the latest addKeyUpListener call so removeKeyUpListener can
     * detach the page-wide handler.
     */
    private HandlerRegistration keyShortCutHandler;
    private ValueListBox<WrappingOption> wrapListBox;
    /**
     * Created lazily on the first new-revision popup and reused afterwards; the two registrations
     * below let each showing replace the previous click handlers instead of adding more.
     */
    private StandardDialog newVersionAvailableDialog;
    private HandlerRegistration newVersionOkHandler;
    private HandlerRegistration newVersionCancelHandler;

    private void setElementIds()
    {
        // Fixed ids, so every instance gives these elements the same ids.
        contentLayoutPanel.getElement().setId("diffviewer-full-content-id");
        convos.getElement().setId("diffviewer-convo-id");
        diffLayoutPanel.getElement().setId("diffviewer-file-panel-id");
        diffPanel.getElement().setId("diffviewer-file-changes-panel-id");
    }

    public ReviewFileViewImpl()
    {
        // Must run first: the @UiField members are null until createAndBindUi returns, and every
        // later step uses them.
        initWidget(uiBinder.createAndBindUi(this));
        setElementIds();
        // The header receives this view before its initialize call.
        fileComparationModeHeader.setReviewFileView(this);
        fileComparationModeHeader.initialize();
        fileToolbar.initialize();
        // Maps each shortcut type to an action: navigation, paging and comment or defect creation
        // go to the presenter, while pushpin, lock and zoom-pan go to the toolbar. Each method
        // returns null because the result type is Void.
        iKeyShortCutTypeVisitor = new IKeyShortCutTypeVisitor<Void>()
        {
            @Override
            public Void visitPrevFile()
            {
                presenter.goToPreviousFile();
                return null;
            }

            @Override
            public Void visitNextFile()
            {
                presenter.goToNextFile();
                return null;
            }

            @Override
            public Void visitPrevLocation()
            {
                presenter.onNavigateToPreviousLocation();
                return null;
            }

            @Override
            public Void visitNextLocation()
            {
                presenter.onNavigateToNextLocation();
                return null;
            }

            @Override
            public Void visitPrevLine()
            {
                presenter.goToPreviousLine();
                return null;
            }

            @Override
            public Void visitNextLine()
            {
                presenter.goToNextLine();
                return null;
            }

            @Override
            public Void visitCreateComment()
            {
                presenter.createComment();
                return null;
            }

            @Override
            public Void visitCreateDefect()
            {
                presenter.createDefect();
                return null;
            }

            @Override
            public Void visitPageUp()
            {
                presenter.goToPreviousPage();
                return null;
            }

            @Override
            public Void visitPageDown()
            {
                presenter.goToNextPage();
                return null;
            }

            @Override
            public Void visitFirstPage()
            {
                presenter.goToFirstPage();
                return null;
            }

            @Override
            public Void visitLastPage()
            {
                presenter.goToLastPage();
                return null;
            }

            @Override
            public Void visitPushpinOn()
            {
                fileToolbar.visitPushpinOn();
                return null;
            }

            @Override
            public Void visitLockOn()
            {
                fileToolbar.visitLockOn();
                return null;
            }

            @Override
            public Void visitZoomPanOn()
            {
                fileToolbar.visitZoomPanOn();
                return null;
            }
        };
        // The list box belongs to the conversations panel; a user's choice there is stored through
        // setWrapOption.
        wrapListBox = convos.getWrapListBox();
        wrapListBox.addValueChangeHandler(new ValueChangeHandler<WrappingOption>()
        {
            @Override
            public void onValueChange(ValueChangeEvent<WrappingOption> event)
            {
                setWrapOption(event.getValue());
            }
        });
        initToolButtons();

        // The registration is not kept, so this handler stays attached to the window for the
        // page's lifetime.
        Window.addResizeHandler(new ResizeHandler()
        {
            @Override
            public void onResize(ResizeEvent event)
            {
                ReviewFileViewImpl.this.onResize();
            }
        });
    }

    @Override
    public void initialize(ILocalSettingsFactory localSettingsFactory)
    {
        // Both child views read their persisted settings from the same factory.
        fileToolbar.initializeLocalSettings(localSettingsFactory);
        fileComparationModeHeader.initializeLocalSettings(localSettingsFactory);
    }

    private void initToolButtons()
    {
        fileToolbar.initToolButtons();
        fileComparationModeHeader.initToolButtons();
    }

    @Override
    public WrappingOption getWrapOption()
    {
        return wrappingOption;
    }

    @Override
    public void setWrapOption(WrappingOption wrappingOption)
    {
        this.wrappingOption = wrappingOption;
        // The one-argument ValueListBox.setValue fires no ValueChangeEvent, so this call from the
        // list box's own handler does not recurse.
        wrapListBox.setValue(wrappingOption);
    }

    @Override
    public void onResize()
    {
        // Schedules the toolbar height update, then lets ResizeComposite pass the resize on to the
        // wrapped widget tree.
        resizeDiffLayoutPanel();
        super.onResize();
    }

    @Override
    public void resizeView()
    {
        // Only recomputes the toolbar region, without propagating a resize to the children.
        resizeDiffLayoutPanel();
    }

    private void resizeDiffLayoutPanel()
    {
        if (diff == null)
        {
            return;
        }
        // Deferred so the heights are measured after the browser has laid out the current changes;
        // for example a toolbar full height of 40 plus a header height of 28 gives the north
        // region 68.
        Scheduler.get().scheduleDeferred(new Command()
        {
            @Override
            public void execute()
            {
                int resultHeight = WebClientUtils.getWidgetFullHeight(fileToolbar);
                resultHeight += fileComparationModeHeader.getFullHeight();
                // forceLayout applies the new size at once instead of waiting for the dock panel's
                // next scheduled layout.
                diffLayoutPanel.setWidgetSize(toolbarContainer, resultHeight);
                diffLayoutPanel.forceLayout();
            }
        });
    }

    /**
     * Supplies the template's SplitLayoutPanel with a 4-pixel splitter; its onResize override
     * makes dragging the splitter or resizing the parent also refresh the toolbar region.
     */
    @UiFactory
    SplitLayoutPanel createSynchronizedSplitter()
    {
        return new SplitLayoutPanel(4)
        {
            @Override
            public void onResize()
            {
                resizeDiffLayoutPanel();
                super.onResize();
            }
        };
    }

    @Override
    protected void onEnsureDebugId(String baseID)
    {
        super.onEnsureDebugId(baseID);

        convos.ensureDebugId(baseID + ".convos");
        diffPanel.ensureDebugId(baseID + ".diffPanel");

        // A diff already present gets its id now; one added later gets it in setDiff from the
        // stored debugId.
        Widget diff = diffPanel.getWidget();
        if (diff != null)
        {
            diff.ensureDebugId(baseID + ".diff");
        }

        this.debugId = baseID;
    }

    @Override
    public String getDebugName()
    {
        return "reviewFile";
    }

    @Override
    public void setPresenter(ReviewFileActivity presenter)
    {
        // The toolbar and header need the same presenter because their buttons call it directly.
        this.presenter = presenter;
        fileToolbar.setReviewFileActivity(presenter);
        fileComparationModeHeader.setReviewFileActivity(presenter);
    }

    @Override
    public void addKeyUpListener()
    {
        // Listens for key-up anywhere in the page; keys that match no shortcut give null and are
        // ignored. Each call registers a new handler but keeps only the latest registration.
        keyShortCutHandler = RootPanel.get().addDomHandler((KeyUpHandler) event ->
        {
            KeyShortCutType keyShortCutType = KeyShortCuts.getPressedShortCutType(event.getNativeEvent());
            if (keyShortCutType != null)
            {
                keyShortCutType.accept(iKeyShortCutTypeVisitor);
            }
        }, KeyUpEvent.getType());
    }

    @Override
    public void removeKeyUpListener()
    {
        // Requires a preceding addKeyUpListener call, since the field is otherwise null.
        keyShortCutHandler.removeHandler();
    }

    @Override
    public CheckBox getWrapLinesOption()
    {
        return wrapLinesCheckbox;
    }

    @Override
    public FileToolbarView getFileToolbarView()
    {
        return fileToolbar;
    }

    @Override
    public FileComparationModeView getFileComparationModeView()
    {
        return fileComparationModeHeader;
    }

    @Override
    public IFileConvosView getConvos()
    {
        return convos;
    }

    @Override
    public void setDiff(IAbstractDiffView<?, ?> diff)
    {
        // The old widget is removed before the new one is installed; a null argument just leaves
        // the panel empty.
        if (this.diff != null)
        {
            this.diffPanel.clear();
            this.diff = null;
        }

        this.diff = diff;
        if (diff != null)
        {
            this.diffPanel.setWidget(diff);
            if (this.debugId != null)
            {
                diff.ensureDebugId(this.debugId + ".diff");
            }
        }
        // Order matters: the header and toolbar are set up for the new diff's header type, then
        // the height is recomputed, then the options popup is refreshed for the new diff.
        setupVersionsToolbar(diff);
        resizeDiffLayoutPanel();
        fileToolbar.updateOptionsPopup();
    }

    @Override
    public void enableSearchButtons(boolean enable)
    {
        fileToolbar.setupSearch(enable);
    }

    @Override
    public void enableDiffButtons(boolean enable)
    {
        fileToolbar.enableDiffButtons(enable);
    }

    /**
     * Sizes can only be measured once attached, so a first layout pass runs on load.
     */
    @Override
    protected void onLoad()
    {
        super.onLoad();
        onResize();
    }

    private void setupVersionsToolbar(IAbstractDiffView<?, ?> diff)
    {
        if (diff == null)
        {
            return;
        }

        fileComparationModeHeader.setupVersionsToolbar();
        // The same header type goes to the toolbar's appearance and, through a visitor, to the
        // comparison-mode header.
        DiffHeaderType diffHeaderType = diff.getHeaderType();
        fileToolbar.getDiffViewerAppearance().setDiffHeaderType(diffHeaderType);
        diffHeaderType.accept(fileComparationModeHeader.createHeaderTypeVisitor());
    }

    @Override
    public void addOptions(IFileOptionsView options)
    {
        // With no diff, or one without wrappable lines, the wrap option is left out of the options
        // view.
        if (diff != null && diff.hasWrappableTextLines())
        {
            options.addOption("Text", wrapLinesCheckbox);
        }
    }

    @Override
    public void promptNavigateWrapping(final WrappingPromptCallback callback, boolean forward)
    {
        // The checkbox value is passed to the callback on both Yes and No, so the caller can store
        // either choice.
        final CheckBox setting = new CheckBox("Remember my decision");
        setting.setValue(false);
        final String title = "Navigate to " + ((forward) ? " next" : "previous") + " location";
        ConfirmDialog prompt = new ConfirmDialog(title, null, "Yes", "No")
        {
            // The callback runs before the base dialog's own OK handling; cancel follows the same
            // order.
            @Override
            protected void performOk()
            {
                callback.onOk(setting.getValue());
                super.performOk();
            }

            @Override
            protected void performCancel()
            {
                callback.onCancel(setting.getValue());
                super.performCancel();
            }
        };

        FlowPanel widget = new FlowPanel();
        // Going forward continues from the beginning, going backward from the end.
        final Label text = new Label("Continue from the " + ((forward) ? "beginning" : "end") + " of the file?");
        widget.add(text);
        widget.getElement().appendChild(DOM.createElement("br"));
        widget.add(setting);

        prompt.setWidget(widget);
        // Modal, so the page is blocked until the user answers.
        prompt.setModal(true);
        prompt.center();
    }

    @Override
    public void popupNewVersionAvailable(IFileChangeInformation fileChangeInformation)
    {
        showNewVersionAvailableDialog(fileChangeInformation);
    }

    @Override
    public void enableDocumentAndImageDisplayOptions(boolean enabled)
    {
        fileToolbar.enableDocumentAndImageDisplayOptions(enabled);
        convos.enableDocumentAndImageDisplayOptions(enabled);
    }

    private void showNewVersionAvailableDialog(final IFileChangeInformation fileChangeInformation)
    {
        if (newVersionAvailableDialog == null)
        {
            // Built once and configured as non-modal, so the user can keep reviewing; it hides on
            // history navigation.
            newVersionAvailableDialog = new StandardDialog();
            newVersionAvailableDialog.ensureDebugId(debugId + ".newVersionAvailableDialog");

            newVersionAvailableDialog.setText("New Revision Available");
            newVersionAvailableDialog.setWidget(new HTML("The author has attached a new revision of this file.", true));
            newVersionAvailableDialog.getCancelButton().setText("Ignore");
            newVersionAvailableDialog.getOkButton().setText("Show");
            newVersionAvailableDialog.setModal(false);
            newVersionAvailableDialog.setAutoHideOnHistoryEventsEnabled(true);
        }

        // Captured when the dialog is shown, so Ignore returns to the revision that was current at
        // that moment even if the presenter's current item changes later.
        final IFileChangeData revisionItem = presenter.getCurrentRevisionItem();

        // Handlers from an earlier showing are removed first, so a click acts only on the latest
        // fileChangeInformation.
        if (newVersionOkHandler != null)
        {
            newVersionOkHandler.removeHandler();
        }
        if (newVersionCancelHandler != null)
        {
            newVersionCancelHandler.removeHandler();
        }

        newVersionOkHandler = newVersionAvailableDialog.getOkButton().addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                // Show switches the viewer to the default changed data of the new revision
                // information.
                presenter.refreshDiffViewerFileVersion(fileChangeInformation, fileChangeInformation.getDefaultChangedData());
            }
        });

        newVersionCancelHandler = newVersionAvailableDialog.getCancelButton().addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                // Ignore reloads the captured revision, paired with the new revision information.
                presenter.refreshDiffViewerFileVersion(fileChangeInformation, revisionItem);
            }
        });

        newVersionAvailableDialog.center();
    }

    interface ReviewFileViewImplUiBinder extends UiBinder<Widget, ReviewFileViewImpl>
    {
    }
}
