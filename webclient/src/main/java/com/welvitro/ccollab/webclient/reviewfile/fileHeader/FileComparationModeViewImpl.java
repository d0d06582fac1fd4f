/*
 * Builds the header above a file's diff view, where the user picks which two versions to compare.
 * There are two ways to pick: simple-mode toolbar buttons with a commits combo box, or
 * advanced-mode left and right version combo boxes. Every selection passes through
 * changeDiffViewerFileVersion, which looks up version ids in the lists loaded by fillinVersions,
 * keeps both sets of controls in step, and forwards the before/after pair and change type to the
 * ReviewFileActivity. The isBeforeAtTheLeft flag decides which combo box holds the before version.
 * Callers must set the review file view before initializeLocalSettings or setAdvanceMode, which
 * resize it, and must call setReviewFileActivity before any selection can reach the diff viewer.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.VersionType;
import com.welvitro.ccollab.datamodel.client.impl.DMFileChangeData;
import com.welvitro.ccollab.webclient.common.DefectTextUtils;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.ToolButton;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.custominput.CustomValueListBox;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.ReviewFileActivity;
import com.welvitro.ccollab.webclient.reviewfile.fileHeader.tablecombobox.CommitsTableListBox;
import com.welvitro.util.GWTPathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * FileComparationModeViewImpl class build a widget of
 * the Simple Mode and the Advance Mode and all buttons and labels in it.
 */
public class FileComparationModeViewImpl extends Composite
        implements FileComparationModeView, IHasDebugName
{
    private static FileComparationModeViewImplUiBinder uiBinder = GWT.create(
            FileComparationModeViewImplUiBinder.class);
    /**
     * Used as both version ids of the advanced-mode placeholder item and as the mode value passed
     * to selectSimpleModeItem when the advanced pickers take over the selection.
     */
    public static final int INCORRECT_ITEM_VALUE = -1;
    static final String SIMPLE_MODE_TOOLBAR_BUTTON_STYLE = "simpleModeToolbarButtonStyle";
    /**
     * These three label texts also serve as state: visitSideBySide reads the current label text to
     * decide how to restore the left label after single-version mode.
     */
    private static final String AFTER_VERSION_LABEL = "After:";
    private static final String BEFORE_VERSION_LABEL = "Before:";
    private static final String SINGLE_REVISION_LABEL = "Revision:";
    /**
     * Key under which the advanced-mode toggle is stored in local settings; the value is compared
     * case-insensitively against "enabled", so null or any other stored text means off.
     */
    private final String SHOW_ADVANCE_MODE_NAME = "show_advance_mode";
    private final String SHOW_ADVANCE_MODE_ENABLED = "enabled";
    private final String SHOW_ADVANCE_MODE_DISABLED = "disabled";

    /**
     * Supplies the halfWidth, fullWidth and popupCommit class names that setupVersionsToolbar, the
     * header visitor and the constructor apply.
     */
    @UiField FileComparationModeStyle style;
    @UiField FlowPanel versionsToolbar;

    @UiField FlowPanel simplePanel;

    @UiField FlowPanel simpleModePanel;
    @UiField FlowPanel simpleOptionsPanel;
    /**
     * Each of these six toggles is paired with one DiffViewerDisplayMode in initialize and then
     * driven by simpleModeToolbarController.
     */
    @UiField ToolToggleButton allChangedModeButton;
    @UiField ToolToggleButton firstVsLastModeButton;
    @UiField ToolToggleButton noMergedChangesModeButton;
    @UiField ToolToggleButton lastCommitModeButton;
    @UiField ToolToggleButton acceptedChangesModeButton;
    @UiField ToolToggleButton commitsChangesModeButton;
    @UiField SimplePanel allChangedModeButtonSeparator;
    @UiField SimplePanel firstVsLastModeButtonSeparator;
    @UiField SimplePanel noMergedChangesModeButtonSeparator;
    @UiField SimplePanel lastCommitModeButtonSeparator;
    @UiField SimplePanel acceptedChangesModeButtonSeparator;
    /**
     * The down state of this toggle is what isAdvanceMode reports; the visibility of
     * expertVersionPanel is set separately through setAdvanceMode.
     */
    @UiField ToolToggleButton showAdvanceModeButton;

    @UiField Grid commitsComboBoxPanel;
    @UiField InlineLabel simpleVersionLabel;
    /**
     * Holds IFileChangeData items, including the advanceModeItem placeholder shown while the
     * advanced pickers control the comparison.
     */
    @UiField CommitsTableListBox commitsComboBox;

    /**
     * Shown or hidden as a whole by setAdvanceMode.
     */
    @UiField FlowPanel expertVersionPanel;
    @UiField Grid leftVersionPanel;
    @UiField Label leftVersionLabel;
    /**
     * Holds the before version when isBeforeAtTheLeft is true and the after version otherwise; the
     * right box holds the other one.
     */
    @UiField CustomValueListBox<IVersion> leftVersionComboBox;
    @UiField ToolButton leftVersionDownloadButton;
    @UiField Grid rightVersionPanel;
    @UiField Label rightVersionLabel;
    @UiField CustomValueListBox<IVersion> rightVersionComboBox;
    @UiField ToolButton rightVersionDownloadButton;

    /**
     * Collects the three value-change registrations made in setReviewFileActivity so that a null
     * activity can remove them all at once.
     */
    private final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
    /**
     * When null, selections still update the header controls, but changeDiffViewerFileVersion
     * returns false and the diff viewer is left alone.
     */
    private ReviewFileActivity reviewFileActivity;
    /**
     * Defaults to false, so the constructor's setBeforeAtTheLeft(true) passes the no-change guard
     * and sets the labels.
     */
    private boolean isBeforeAtTheLeft;
    /**
     * Stays -1 until setReviewId is called; it is embedded in every download URL built by
     * getDownloadUrl.
     */
    private int reviewId = -1;
    private ILocalSettings localSettings;
    /**
     * Recomputed only for non-null versions in setAdvanceComboboxItems, so each URL keeps its last
     * value when its side is cleared; the click handlers read it when clicked.
     */
    private SafeUri leftVersionDownloadUrl;
    private SafeUri rightVersionDownloadUrl;
    private IReviewFileView reviewFileView;
    /**
     * Last item chosen through the simple path; setSelectRevisionItem compares by reference
     * against it to skip repeat selections.
     */
    private IFileChangeData selectRevisionItem = null;
    private SimpleModeButtonsController simpleModeToolbarController =
            new SimpleModeButtonsController();
    private SimpleToolbarOptionsController simpleToolbarOptionsController =
            new SimpleToolbarOptionsController();
    /**
     * Change type last sent to the activity, compared in isDiffViewerVersionValueChanged so that a
     * change of type alone still triggers a redraw.
     */
    private ChangeType changeType = ChangeType.MODIFIED;
    /**
     * Local and upstream versions are kept apart; findExistingVersion searches this list first, so
     * when an id appears in both, the local entry wins.
     */
    private List<IVersion> versionList = new ArrayList<IVersion>();
    private List<IVersion> upstreamVersionList = new ArrayList<IVersion>();
    /**
     * Placeholder shown in the commits combo box when the advanced pickers choose versions; the
     * constructor creates it, and setSelectRevisionItem refuses to act on it.
     */
    private IFileChangeData advanceModeItem;

    /**
     * The box renderer shows the selected value with a truncated title; listRenderer below shows
     * the dropdown entries untruncated.
     */
    private final SafeHtmlRenderer<IVersion> boxRenderer = new AbstractSafeHtmlRenderer<IVersion>()
    {

        public SafeHtml render(IVersion version)
        {
            return buildSafeHtml(version, true);
        }
    };

    private final SafeHtmlRenderer<IVersion> listRenderer = new AbstractSafeHtmlRenderer<IVersion>()
    {

        public SafeHtml render(IVersion version)
        {
            return buildSafeHtml(version, false);
        }
    };

    /**
     * Same truncated/full split as the version renderers, applied to commit items, whose text is
     * their joined column values.
     */
    private final SafeHtmlRenderer<IFileChangeData> simpleBoxRenderer =
            new AbstractSafeHtmlRenderer<IFileChangeData>()
    {
        public SafeHtml render(IFileChangeData changedData)
        {
            return buildSimpleSafeHtml(changedData, true);
        }
    };

    private final SafeHtmlRenderer<IFileChangeData> simpleListRenderer =
            new AbstractSafeHtmlRenderer<IFileChangeData>()
    {
        public SafeHtml render(IFileChangeData changedData)
        {
            return buildSimpleSafeHtml(changedData, false);
        }
    };

    /**
     * A user pick in the commits combo box takes the SELECT_REVISION path, which also moves the
     * toolbar to the COMMITS button.
     */
    private final ValueChangeHandler<IFileChangeData> simpleDiffComboBoxChangeHandler =
            new ValueChangeHandler<IFileChangeData>()
            {
                @Override
                public void onValueChange(ValueChangeEvent<IFileChangeData> event)
                {
                    IFileChangeData selectedFileChanges = event.getValue();
                    changeDiffViewerFileVersion(selectedFileChanges,
                            ChangeVersionInitiator.SELECT_REVISION);
                }
            };

    /**
     * Fires for either advanced combo box; both boxes must hold a value here because getId is
     * called on each without a null check.
     */
    private final ValueChangeHandler<IVersion> versionChangeHandler =
            new ValueChangeHandler<IVersion>()
    {
        @Override
        public void onValueChange(ValueChangeEvent<IVersion> event)
        {
            IVersion overLeftVersion = leftVersionComboBox.getValue();
            IVersion underRightVersion = rightVersionComboBox.getValue();

            // Sides are mapped back to before/after using isBeforeAtTheLeft, so swapping the
            // layout never swaps which version is treated as before.
            IVersion beforeVersion = isBeforeAtTheLeft ? overLeftVersion : underRightVersion;
            IVersion afterVersion = isBeforeAtTheLeft ? underRightVersion : overLeftVersion;
            ChangeType changeType = ChangeType.MODIFIED;
            // The same id on both sides means a single version is shown, so its own change type is
            // used; for example two picks of id 7 whose type is ADDED give ADDED, while ids 3 and
            // 7 give MODIFIED.
            if (beforeVersion.getId() == afterVersion.getId())
                changeType = beforeVersion.getChangeType();

            changeDiffViewerFileVersion(beforeVersion, afterVersion,
                    ChangeVersionInitiator.ADVANCE_MODE, changeType);
        }
    };

    /**
     * Buttons must be registered before the controller's initialize runs; the options controller
     * likewise receives this view before its own initialize.
     */
    public void initialize()
    {
        simpleModeToolbarController.addButton(allChangedModeButton, DiffViewerDisplayMode.ALL);
        simpleModeToolbarController.addButton(firstVsLastModeButton,
                DiffViewerDisplayMode.FIRST_UPLOADED_LAST_UPLOADED);
        simpleModeToolbarController.addButton(noMergedChangesModeButton,
                DiffViewerDisplayMode.ONLY_CURRENT_BRANCH_CHANGES);
        simpleModeToolbarController.addButton(lastCommitModeButton, DiffViewerDisplayMode.MOST_RECENT);
        simpleModeToolbarController.addButton(acceptedChangesModeButton,
                DiffViewerDisplayMode.LATEST_ACCEPTED);
        simpleModeToolbarController.addButton(commitsChangesModeButton, DiffViewerDisplayMode.COMMITS);

        simpleModeToolbarController.initialize();
        simpleToolbarOptionsController.setFileComparationModeView(this);
        simpleToolbarOptionsController.addButton(1,
                showAdvanceModeButton);
        simpleToolbarOptionsController.initialize();
    }

    public void initializeLocalSettings(ILocalSettingsFactory localSettingsFactory)
    {
        // With no factory, localSettings stays null and setAdvanceMode then skips saving the flag.
        if (localSettingsFactory == null)
            return;

        localSettings = localSettingsFactory.getLocalSettings(FileComparationModeViewImpl.class);
        final String showAdvanceModeValue = localSettings.load(SHOW_ADVANCE_MODE_NAME);
        boolean showAdvanceMode = SHOW_ADVANCE_MODE_ENABLED.equalsIgnoreCase(showAdvanceModeValue);
        // The toggle's state and the panel visibility are set separately, so both are applied
        // here; setAdvanceMode also writes the same value back to settings and calls
        // reviewFileView.resizeView, so setReviewFileView must already have been called.
        showAdvanceModeButton.setDown(showAdvanceMode);
        setAdvanceMode(showAdvanceMode);
    }

    /**
     * Set Element ID for easier locating of certain UI elements
     */
    private void setElementIds()
    {
        // Fixed DOM ids are set on the containers, while onEnsureDebugId only labels the versions
        // toolbar and the advanced-mode controls.
        versionsToolbar.getElement().setId(FileComparationModeViewImpl.class.getSimpleName());
        simplePanel.getElement().setId("simple-line-id");
        simpleModePanel.getElement().setId("simple-mode-panel-id");
        simpleOptionsPanel.getElement().setId("simple-options-panel-id");
        commitsComboBoxPanel.getElement().setId("commits-line-id");
        expertVersionPanel.getElement().setId("expert-line-id");
        leftVersionPanel.getElement().setId("expert-left-panel-id");
        rightVersionPanel.getElement().setId("expert-right-panel-id");
    }

    public FileComparationModeViewImpl()
    {
        // Binding comes first because every @UiField used below is null until createAndBindUi
        // returns.
        initWidget(uiBinder.createAndBindUi(this));
        setElementIds();
        // Both combo boxes are still empty at this point, so this call only sets the Before/After
        // labels.
        setBeforeAtTheLeft(true);
        commitsComboBox.setPopupCommitClass(style.popupCommit());
        leftVersionComboBox.setRenderer(listRenderer);
        leftVersionComboBox.setBoxRenderer(boxRenderer);
        rightVersionComboBox.setRenderer(listRenderer);
        rightVersionComboBox.setBoxRenderer(boxRenderer);
        commitsComboBox.setRenderer(simpleListRenderer);
        commitsComboBox.setBoxRenderer(simpleBoxRenderer);

        // Always true here, since the field has no initializer. The placeholder gets the single
        // column "Advanced Mode", -1 for both version ids, MODIFIED, and the COMMITS mode.
        if (advanceModeItem == null)
        {
            DMFileChangeData fileChangeData = new DMFileChangeData();
            List<String> columns = new ArrayList<String>();
            columns.add("Advanced Mode");
            fileChangeData.initialize(columns, INCORRECT_ITEM_VALUE,
               INCORRECT_ITEM_VALUE, ChangeType.MODIFIED, false, false,
               DiffViewerDisplayMode.COMMITS);
            advanceModeItem = fileChangeData;
        }
    }

    @Override
    protected void onEnsureDebugId(String baseID)
    {
        super.onEnsureDebugId(baseID);

        // Debug ids are derived from the base id, e.g. base "file" gives
        // "file.diffHeader.leftVersionComboBox".
        versionsToolbar.ensureDebugId(baseID + ".versionsToolbar");

        final String diffHeaderBaseID = baseID + ".diffHeader";

        leftVersionLabel.ensureDebugId(diffHeaderBaseID + ".leftVersionLabel");
        leftVersionComboBox.ensureDebugId(diffHeaderBaseID + ".leftVersionComboBox");
        leftVersionDownloadButton.ensureDebugId(diffHeaderBaseID + ".leftVersionDownloadButton");

        rightVersionLabel.ensureDebugId(diffHeaderBaseID + ".rightVersionLabel");
        rightVersionComboBox.ensureDebugId(diffHeaderBaseID + ".rightVersionComboBox");
        rightVersionDownloadButton.ensureDebugId(diffHeaderBaseID + ".rightVersionDownloadButton");
    }

    public void setReviewFileView(IReviewFileView reviewFileView)
    {
        this.reviewFileView = reviewFileView;
    }

    /**
     * Each call adds another pair of click handlers. Each handler reads its URL field at click
     * time, so it follows later combo changes. A null or empty URL does nothing; any other URL
     * navigates the current window to the download.
     */
    public void initToolButtons()
    {
        leftVersionDownloadButton.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                String url = leftVersionDownloadUrl == null ? null : leftVersionDownloadUrl.asString();
                if (!Strings.isNullOrEmpty(url))
                {
                    Window.Location.assign(url);
                }
            }
        });

        rightVersionDownloadButton.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                String url = rightVersionDownloadUrl == null ? null : rightVersionDownloadUrl.asString();
                if (!Strings.isNullOrEmpty(url))
                {
                    Window.Location.assign(url);
                }
            }
        });
    }

    @Override
    public IsCustomValueListBox<?> getVersionComboBox(boolean isLeft)
    {
        // Returns the advanced-mode box for the requested side; which of before or after it holds
        // depends on isBeforeAtTheLeft.
        return isLeft ? leftVersionComboBox : rightVersionComboBox;
    }

    @Override
    public IReviewFileView.DiffHeaderType.IHeaderTypeVisitor<Void> createHeaderTypeVisitor()
    {
        return new HeaderTypeVisitorImpl();
    }

    @Override
    public void setupVersionsToolbar()
    {
        // Both width classes are removed so the header visitor can add exactly one without
        // leftovers from the previous layout; call this before visiting.
        leftVersionPanel.removeStyleName(style.fullWidth());
        leftVersionPanel.removeStyleName(style.halfWidth());

        rightVersionPanel.removeStyleName(style.fullWidth());
        rightVersionPanel.removeStyleName(style.halfWidth());
    }

    @Override
    public void initializeSimpleModeToolbar(final IFileChangeInformation fileChangeInformation) {

        // The controller alone decides which mode buttons the given change information enables.
        simpleModeToolbarController.updateToolbar(fileChangeInformation);
    }

    @Override
    public IsCustomValueListBox<?> getCommitsComboBox()
    {
        return commitsComboBox;
    }

    /**
     * This method set a ReviewFileActivity and add Handlers to the Versions Combobox.
     * @param reviewFileActivity - Instance of ReviewFileActivity
     * which has some methods to work with diff viewer.
     */
    public void setReviewFileActivity(ReviewFileActivity reviewFileActivity)
    {
        this.reviewFileActivity = reviewFileActivity;
        // A null activity detaches the toolbar controller and removes all three combo box
        // handlers; each non-null call registers another set of handlers.
        if (reviewFileActivity == null)
        {
            simpleModeToolbarController.setFileComparationModeView(null);
            handlerRegistration.removeHandler();
        }
        else
        {
            simpleModeToolbarController.setFileComparationModeView(this);
            handlerRegistration.add(leftVersionComboBox.addValueChangeHandler(versionChangeHandler));
            handlerRegistration.add(rightVersionComboBox.addValueChangeHandler(versionChangeHandler));
            handlerRegistration.add(commitsComboBox.addValueChangeHandler(simpleDiffComboBoxChangeHandler));
        }
    }

    @Override
    public String getDebugName()
    {
        return "DEBUG: " + getClass().toString();
    }

    @Override
    public void setBeforeAtTheLeft(boolean isBeforeAtTheLeft)
    {
        // Returning early when nothing changes keeps the combo box values from being swapped
        // twice.
        if (this.isBeforeAtTheLeft == isBeforeAtTheLeft)
            return;

        this.isBeforeAtTheLeft = isBeforeAtTheLeft;

        IVersion leftPreviousVersion = leftVersionComboBox.getValue();
        IVersion rightPreviousVersion = rightVersionComboBox.getValue();

        // Swaps the combo values to match the new layout. For example, going from true to false
        // with left=A (before) and right=B (after) gives before=A and after=B here, and
        // setAdvanceComboboxItems then places B on the left and A on the right. If either box is
        // empty, nothing moves.
        if (leftPreviousVersion != null && rightPreviousVersion != null)
        {
            IVersion beforeVersion = isBeforeAtTheLeft ? rightPreviousVersion : leftPreviousVersion;
            IVersion afterVersion = isBeforeAtTheLeft ? leftPreviousVersion : rightPreviousVersion;

            setAdvanceComboboxItems(beforeVersion, afterVersion);
        }

        if (isBeforeAtTheLeft)
        {
            leftVersionLabel.setText(BEFORE_VERSION_LABEL);
            rightVersionLabel.setText(AFTER_VERSION_LABEL);
        }
        else
        {
            leftVersionLabel.setText(AFTER_VERSION_LABEL);
            rightVersionLabel.setText(BEFORE_VERSION_LABEL);
        }
    }

    /**
     * This method sets visible value of expert panel which toggle with same button.
     * @param isEnable - boolean value indicates when expert panel should be visible or not.
     */
    @Override
    public void setAdvanceMode(boolean isEnable)
    {
        // Only the panel visibility changes here; isAdvanceMode still reports the toggle button's
        // state. reviewFileView must already be set, because it is resized right away.
        expertVersionPanel.setVisible(isEnable);
        reviewFileView.resizeView();
        if (localSettings != null)
        {
            final String showAdvanceModeValue = isEnable ? SHOW_ADVANCE_MODE_ENABLED :
                    SHOW_ADVANCE_MODE_DISABLED;
            localSettings.save(SHOW_ADVANCE_MODE_NAME, showAdvanceModeValue);
        }
    }

    @Override
    public boolean isAdvanceMode()
    {
        return showAdvanceModeButton.isDown();
    }

    /**
     * Get widget full height
     * @return int value of widget full height
     */
    public int getFullHeight()
    {
        // Returns 0 when measuring throws, since only the versions toolbar contributes to the
        // height.
        int resultHeight = 0;
        try
        {
            resultHeight += WebClientUtils.getWidgetFullHeight(versionsToolbar);
        }
        catch (Exception ignore)
        {
            // height cannot be measured; report what was collected so far
        }
        return resultHeight;
    }

    /**
     * Both lists are cleared before being refilled, so calling this again replaces the previous
     * review file's versions rather than adding to them.
     */
    @Override
    public void fillinVersions(IReviewFile reviewFile)
    {
        // populate list of versions
        versionList.clear();

        for (IVersion version : reviewFile.getVersions())
            versionList.add(version);

        upstreamVersionList.clear();
        for (IVersion version : reviewFile.getUpstreamVersions())
            upstreamVersionList.add(version);
    }

    /**
     * Linear search over local versions, then upstream ones; returns null when the id is in
     * neither, and callers treat that as "do not switch".
     */
    @Override
    public IVersion findExistingVersion(int versionId)
    {
        for (IVersion iVersion : versionList)
        {
            if (versionId == iVersion.getId())
                return iVersion;
        }

        for (IVersion iVersion : upstreamVersionList)
        {
            if (versionId == iVersion.getId())
                return iVersion;
        }

        return null;
    }

    /**
     * This method choice required item from simple mode Toolbar by Id of this item
     * @param itemValue - a particular number that is corresponds Id of the item
     */
    private void selectSimpleModeItem(int itemValue)
    {
        // The int is mapped to a mode with null as the second argument, and the result is handed
        // to the toolbar controller; INCORRECT_ITEM_VALUE is passed this way when advanced-mode
        // picks take over.
        DiffViewerDisplayMode diffViewerDisplayMode =
                DiffViewerDisplayMode.fromValue(itemValue, null);
        simpleModeToolbarController.chooseSelectedItem(diffViewerDisplayMode);
    }

    /**
     * Set specific items to the combo box of Advance Mode.
     * @param beforeVersion - left item of the advance mode combobox
     * @param afterVersion - right item of the advance mode combobox
     */
    private void setAdvanceComboboxItems(IVersion beforeVersion, IVersion afterVersion)
    {
        // Before/after are mapped onto the screen sides using isBeforeAtTheLeft, the inverse of
        // the mapping in versionChangeHandler.
        IVersion leftVersion = isBeforeAtTheLeft ? beforeVersion : afterVersion;
        IVersion rightVersion = isBeforeAtTheLeft ? afterVersion : beforeVersion;

        leftVersionComboBox.setValue(leftVersion);
        rightVersionComboBox.setValue(rightVersion);

        // A null version leaves that side's download URL at its previous value rather than
        // clearing it.
        if (leftVersion != null)
            leftVersionDownloadUrl = getDownloadUrl(leftVersion);
        if (rightVersion != null)
            rightVersionDownloadUrl = getDownloadUrl(rightVersion);
    }

    @Override
    public boolean setSelectRevisionItem(IFileChangeData selectRevisionItem)
    {
        boolean result = false;
        // Acts only on a new, non-null, non-placeholder item, compared by reference; in all cases
        // the field is then overwritten, so passing null or the placeholder clears or marks the
        // selection without redrawing.
        if (this.selectRevisionItem != selectRevisionItem && selectRevisionItem != null &&
            selectRevisionItem != advanceModeItem)
        {
            // True only if the diff viewer was actually asked to switch versions.
            result = changeDiffViewerFileVersion(selectRevisionItem,
                                                ChangeVersionInitiator.SIMPLE_MODE);
        }
        this.selectRevisionItem = selectRevisionItem;

        return result;
    }

    @Override
    public IFileChangeData getSelectRevisionItem()
    {
        return selectRevisionItem;
    }

    @Override
    public void setReviewId(int reviewId)
    {
        this.reviewId = reviewId;
    }

    /**
     * Method call a method of diff viewer in order to change file versions
     * in diff viewer and redraw that.
     * @param beforeVersion - version which will be on the before side in the diff viewer
     * @param afterVersion - version which will be on the after side in the diff viewer
     * @param changeVersionInitiator - enum that indicates what activity caused the file version change
     */
    boolean changeDiffViewerFileVersion(
            IVersion beforeVersion, IVersion afterVersion,
            ChangeVersionInitiator changeVersionInitiator,
            ChangeType changeType)
    {
        // When the advanced pickers drive the change, the commits box shows the placeholder and
        // the toolbar is cleared through INCORRECT_ITEM_VALUE.
        if (changeVersionInitiator == ChangeVersionInitiator.ADVANCE_MODE)
        {
            commitsComboBox.setValue(advanceModeItem);
            selectSimpleModeItem(INCORRECT_ITEM_VALUE);
        }

        // The combo boxes and download URLs are synced for every initiator, even when no activity
        // is attached.
        setAdvanceComboboxItems(beforeVersion, afterVersion);

        // Without an activity, the change type is not recorded and false is returned, so a later
        // call with the same versions is still treated as a change.
        if (reviewFileActivity != null)
        {
            this.changeType = changeType;
            reviewFileActivity.changeDiffViewerFileVersions(beforeVersion, afterVersion, changeType);
            return true;
        }

        return false;
    }

    /**
     * Method checks if there are any changes in the diff viewer
     * @param selectedFileChanges Object with left and right
     *                            versions for specific diff viewer request
     * @return True if versions was changed and False if left and right
     * versions the same as now
     */
    private boolean isDiffViewerVersionValueChanged(final IFileChangeData selectedFileChanges,
                                                    final ChangeType changeType)
    {
        // If either box is empty, the request always counts as a change.
        IVersion overLeftVersion = leftVersionComboBox.getValue();
        IVersion underRightVersion = rightVersionComboBox.getValue();
        if (overLeftVersion == null || underRightVersion == null)
            return true;

        // The left box's id is compared with the previous version id and the right box's id with
        // the current one. For example, left 3 and right 5 against previous 3 and current 5, with
        // an unchanged type, give false.
        boolean leftVersionChanged = overLeftVersion.getId() !=
                    selectedFileChanges.getPreviousVersionId();
        boolean rightVersionChanged = underRightVersion.getId() !=
                selectedFileChanges.getCurrentVersionId();

        boolean changeTypeChanged = this.changeType != changeType;
        return (leftVersionChanged || rightVersionChanged || changeTypeChanged);
    }

    /**
     * Method calls other change diff viewer method in order to change file versions
     * in diff viewer according to change item and redraw that.
     * @param selectedFileChanges - object with left and right
     *                              versions for specific diff viewer request
     * @param changeVersionInitiator - enum that indicates what activity caused the file version change
     */
    boolean changeDiffViewerFileVersion(
            IFileChangeData selectedFileChanges,
            ChangeVersionInitiator changeVersionInitiator)
    {
        // A null item is ignored and reports no change.
        if (selectedFileChanges == null)
            return false;

        final ChangeType changeType = selectedFileChanges.getChangeType();
        // SIMPLE_MODE mirrors the pick into the commits box, and SELECT_REVISION mirrors it onto
        // the COMMITS toolbar button; other initiators fall through. The remembered item is
        // updated before the no-change check below.
        switch (changeVersionInitiator)
        {
            case SIMPLE_MODE:
                commitsComboBox.setValue(selectedFileChanges);
                selectRevisionItem = selectedFileChanges;
                break;
            case SELECT_REVISION:
                selectSimpleModeItem(DiffViewerDisplayMode.COMMITS.getValue());
                selectRevisionItem = selectedFileChanges;
                break;
        }

        // Repeating the current pair with the same change type stops here, so the diff viewer is
        // not redrawn.
        if (!isDiffViewerVersionValueChanged(selectedFileChanges, changeType))
            return false;

        IVersion beforeVersion = findExistingVersion(selectedFileChanges.getPreviousVersionId());
        IVersion afterVersion = findExistingVersion(selectedFileChanges.getCurrentVersionId());

        // Both ids must resolve through findExistingVersion; otherwise nothing changes and false
        // is returned.
        if (beforeVersion != null && afterVersion != null)
        {
            return changeDiffViewerFileVersion(
                    beforeVersion, afterVersion, changeVersionInitiator, changeType);

        }
        return false;
    }

    private SafeUri getDownloadUrl(IVersion version)
    {
        // The URL is built from the current reviewId, which is still -1 if setReviewId has not
        // been called.
        return LegacyUIPlace.getDownloadFileUrl(this.reviewId, version.getId());
    }

    interface FileComparationModeViewImplUiBinder extends UiBinder<Widget, FileComparationModeViewImpl>
    {
    }

    /**
     * Each visit adds width classes without removing any, so setupVersionsToolbar must run first
     * to clear those of the previous layout.
     */
    class HeaderTypeVisitorImpl implements IReviewFileView.DiffHeaderType.IHeaderTypeVisitor<Void>
    {
        @Override
        public Void visitOverUnder()
        {
            leftVersionPanel.addStyleName(style.halfWidth());
            // Over/under always labels the left panel "Before:", whatever isBeforeAtTheLeft says.
            leftVersionLabel.setText(BEFORE_VERSION_LABEL);

            rightVersionPanel.addStyleName(style.halfWidth());
            rightVersionPanel.setVisible(true);

            return null;
        }

        @Override
        public Void visitSideBySide()
        {
            leftVersionPanel.addStyleName(style.halfWidth());

            // After single-version mode has set the left label to "Revision:", the left label is
            // restored as the opposite of whatever the right label still shows.
            if (Objects.equals(leftVersionLabel.getText(), SINGLE_REVISION_LABEL))
            {
                if (Objects.equals(rightVersionLabel.getText(), AFTER_VERSION_LABEL))
                    leftVersionLabel.setText(BEFORE_VERSION_LABEL);
                if (Objects.equals(rightVersionLabel.getText(), BEFORE_VERSION_LABEL))
                    leftVersionLabel.setText(AFTER_VERSION_LABEL);
            }

            rightVersionPanel.addStyleName(style.halfWidth());
            rightVersionPanel.setVisible(true);

            return null;
        }

        @Override
        public Void visitSingleVersion()
        {
            // One full-width panel is left showing a single version, and the right panel is
            // hidden.
            leftVersionPanel.addStyleName(style.fullWidth());

            rightVersionPanel.setVisible(false);

            leftVersionLabel.setText(SINGLE_REVISION_LABEL);

            return null;
        }
    }

    /**
     * This method truncate provided title up to max value
     * @param title - title of commit
     * @return corrected string of title of commit
     */
    private String truncateVersionTitle(String title)
    {
        final String STRING_VERSION = "Version";
        final int TRUNCATED_LENGTH = 20;

        // Only titles starting with "Version" are rewritten; any other text, including joined
        // commit columns, is returned unchanged.
        if (!title.startsWith(STRING_VERSION))
            return title;

        int posBegin = STRING_VERSION.length();
        // The version text ends at " checked " or, failing that, at " (". Without either marker
        // the title is returned as is.
        int posEnd = title.indexOf(" checked ");
        if (posEnd == -1)
            posEnd = title.indexOf(" (");

        if (posBegin == -1 || posEnd == -1)
            return title;

        // Skips "Version" and the following character, shortens the middle part as a path and then
        // to 20 characters, and puts the untouched tail back. For example, "Version abc checked
        // in" gives the middle "abc", and the result is "Version abc checked in".
        String formattedScmVersion = title.substring(posBegin + 1, posEnd);
        formattedScmVersion = GWTPathUtils.limitPathToLength(formattedScmVersion, TRUNCATED_LENGTH);
        return STRING_VERSION + " " + DefectTextUtils.truncate(formattedScmVersion, TRUNCATED_LENGTH)
                + title.substring(posEnd);
    }

    /**
     * Create html element that represents an icon for state of the version
     * @param version Version object (can be null)
     * @return SafeHtml representation of the version icon
     */
    private SafeHtml getVersionStateIcon(IVersion version)
    {
        // A null version yields an empty fragment, so the renderer still produces its wrapping
        // span.
        if (version == null)
            return SafeHtmlUtils.fromTrustedString("");

        List<String> iconClassList = new ArrayList<String>();

        // The version type picks the square or circle icon, with or without a check mark; the
        // change-type class and "versionIcon" are added after it.
        iconClassList.add(version.getVersionType().accept(
                new VersionType.IVersionTypeVisitor<String>()
        {
            @Override
            public String visitAccepted()
            {
                return "fa fa-check-square";
            }

            @Override
            public String visitAcceptedLocal()
            {
                return "fa fa-check-circle";
            }

            @Override
            public String visitDefault()
            {
                return "fa fa-square";
            }

            @Override
            public String visitLocal()
            {
                return "fa fa-circle";
            }
        }));

        ChangeType fileState = version.getChangeType();
        iconClassList.add(FileHeaderUtils.getChangeTypeClass(fileState));

        iconClassList.add("versionIcon");

        // The three class names are joined with single spaces into one class attribute of an
        // aria-hidden span.
        return SafeHtmlUtils.fromTrustedString("<span aria-hidden=\"true\" class=\"%s\" ></span>"
                .replace("%s", Joiner.on(" ").join(iconClassList)));
    }

    /**
     * Create html element that represents an icon for state of the version
     * @param changedData FileChangeData object (can be null)
     * @return SafeHtml representation of the version icon
     */
    private SafeHtml getVersionStateIcon(IFileChangeData changedData)
    {
        if (changedData == null)
            return SafeHtmlUtils.fromTrustedString("");

        List<String> iconClassList = new ArrayList<String>();

        // Mirrors the visitor in the IVersion overload: local items get circles and others get
        // squares, and accepted items get the checked form.
        if (changedData.isLocal())
            iconClassList.add(changedData.isAccepted() ? "fa fa-check-circle" : "fa fa-circle");
        else
            iconClassList.add(changedData.isAccepted() ? "fa fa-check-square" : "fa fa-square");

        ChangeType fileState = changedData.getChangeType();
        iconClassList.add(FileHeaderUtils.getChangeTypeClass(fileState));

        iconClassList.add("versionIcon");

        return SafeHtmlUtils.fromTrustedString("<span aria-hidden=\"true\" class=\"%s\" ></span>"
                .replace("%s", Joiner.on(" ").join(iconClassList)));
    }

    /**
     * Method build Safe HTML object of Title and state of the version
     * It also truncate commit title depending on truncated parameter
     * @param version - Version object which includes change type and commit title
     * @param truncated - boolean value which should commit title truncate or not
     * @return corrected SafeHtml object
     */
    private SafeHtml buildSafeHtml(IVersion version, boolean truncated)
    {
        // The nowrap span keeps the icon and title on one line; the title is escaped, while the
        // icon markup is inserted as is.
        SafeHtmlBuilder builder = new SafeHtmlBuilder();
        builder.appendHtmlConstant("<span style=\"white-space: nowrap\">");
        builder.append(getVersionStateIcon(version));

        // Only the closed-box rendering truncates; the dropdown list shows the full title.
        String title = truncated ? truncateVersionTitle(version.getTitle()) : version.getTitle();

        builder.appendEscaped(title);
        builder.appendHtmlConstant("</span>");
        return builder.toSafeHtml();
    }

    /**
     * This method build SafeHtml of FileChangeData
     * @param changedData - FileChangeData object which includes several columns
     *                       and checkbox of selection review changes
     * @param truncated - boolean value which construct the SafeHtml in
     *                     truncated or full view
     * @return corrected SafeHtml object
     */
    private SafeHtml buildSimpleSafeHtml(IFileChangeData changedData, boolean truncated)
    {
        SafeHtmlBuilder builder = new SafeHtmlBuilder();
        // white-space: pre keeps the three-space gaps between columns, and text-overflow cuts long
        // rows with an ellipsis.
        builder.appendHtmlConstant("<div style=\"white-space: pre; overflow:hidden; text-overflow:ellipsis;\">");
        builder.append(getVersionStateIcon(changedData));
        String separator = "   ";
        List<String> values = changedData.getColumnValues();
        StringBuilder commonDescription = new StringBuilder();
        // Every column, the last included, is followed by the separator, so ["Advanced Mode"]
        // renders as "Advanced Mode" plus three trailing spaces.
        for(String value : values)
        {
            commonDescription.append(value);
            commonDescription.append(separator);
        }
        // Commit rows only change here if the joined text starts with "Version"; otherwise
        // truncateVersionTitle returns them untouched.
        String title = truncated ? truncateVersionTitle(commonDescription.toString()) :
                commonDescription.toString();

        builder.appendEscaped(title);
        builder.appendHtmlConstant("</div>");
        return builder.toSafeHtml();
    }
}
