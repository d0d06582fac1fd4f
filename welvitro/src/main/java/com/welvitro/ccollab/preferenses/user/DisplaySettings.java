/*
 * Builds the "Display" tab of the user preferences page and later writes its submitted values back
 * to the user. initialize must run first, because both the form builders and the update read the
 * stored controller, engine and user. createDisplayPrefs creates every input and keeps it in an
 * instance field, prefilling each from the user's current settings. updateDisplayPrefs reads those
 * same fields, so it needs the form-building pass on the same instance. It copies each value onto
 * the user, lets the pattern and caption checks append errors, and saves only when the controller
 * holds no errors.
 */
package com.welvitro.ccollab.preferenses.user;

import com.welvitro.ccollab.datamodel.BooleanOption;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.VersionOrder;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemesManager;
import com.welvitro.ccollab.html.diffviewer.DiffViewerItemCaptionSelector;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.collections.PathTree;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Has responsibility for creating and updating the Display Settings Tab of the User Preferences page.
 */
public class DisplaySettings
{
    /**
     * Public token passed to SettingsFormTab as the identifier of the Display tab when it is added
     * to the tab control.
     */
    public static final String DISPLAY_PREFS_TOKEN = "displayPrefs";
    private static final String DATE_AND_TIME_HEADER = "Date and Time";
    /**
     * The *_NAME constants are given to the inputs through setName, and each title and help
     * constant is shown with the matching input.
     */
    private static final String DATE_FORMAT_PATTERN_INPUT_NAME = "dateFormatPatternInputName";
    private static final String DATE_FORMAT_PATTERN_INPUT_TITLE = "Date Format Pattern";
    private static final String DATE_FORMAT_PATTERN_INPUT_HELP =
            "Date pattern may include these elements (yy, yyyy, M, MM, MMM, MMMM, d, dd, EEE, EEEE) and any separators.";
    private static final String DATE_FORMAT_PATTERN_ERROR = "Invalid date format pattern";
    private static final String TIME_FORMAT_PATTERN_INPUT_NAME = "timeFormatPatternInputName";
    private static final String TIME_FORMAT_PATTERN_INPUT_TITLE = "Time Format Pattern";
    private static final String TIME_FORMAT_PATTERN_INPUT_HELP =
            "Time pattern may include these elements (h, hh, m, mm, s, ss, ms, a, z, Z) and any separators.";
    private static final String TIME_FORMAT_PATTERN_ERROR = "Invalid time format pattern";

    private static final String DIFF_VIEWER_HEADER = "Diff Viewer";
    private static final String DEFAULT_REVISION_COMPARATION_NAME = "defaultVersion";
    private static final String DEFAULT_REVISION_COMPARATION_TITLE = "Default Revision Comparison of Diff Viewer";
    private static final String DEFAULT_REVISION_COMPARATION_DESCRIPTION =
            "When comparing a file with an older revision in the Diff Viewer, what should the default comparison be between?";
    private static final String DEFAULT_REVISION_COMPARATION_COMMENT_LOCATION_LINKS_NAME = "defaultVersionCompareCommentLocation";
    private static final String DEFAULT_REVISION_COMPARATION_COMMENT_LOCATION_LINKS_DESCRIPTION = "Use this comparison for comment and location links";
    private static final String ENABLE_NEXT_PAGE_SCROLLING_NAME = "nextPageScroll";
	private static final String ENABLE_NEXT_PAGE_SCROLLING_TITLE = "Enable Next Page Scrolling in Diff Viewer";
	private static final String ENABLE_NEXT_PAGE_SCROLLING_DESCRIPTION = "Should Diff Viewer display the next page when reached the end of current page?";
	private static final String DEFAULT_SCALE_NAME = "defaultScale";
    private static final String DEFAULT_SCALE_TITLE = "Default Scale for Documents in Diff Viewer";
    private static final String DEFAULT_SCALE_DESCRIPTION = "What scale should be used for document comparison in Diff Viewer?";
    private static final String DIFF_VIEWER_ITEM_CAPTION = "RevisionCaption";
    private static final String DIFF_VIEWER_ITEM_TITLE = "Revision Caption Pattern";
    private static final String DIFF_VIEWER_ITEM_TITLE_HELP = "Select what information should be displayed as the revision caption in the Diff Viewer.";
    /**
     * Filled with DIFF_VIEWER_ITEM_TITLE in updateCaptionItemPattern, giving "At least one
     * 'Revision Caption Pattern' value must be selected. Empty values will not be applied!".
     */
    private static final String DIFF_VIEWER_ITEM_CAPTION_ERROR = "At least one '%s' value must be selected. Empty values will not be applied!";
    private static final String IGNORE_WHITESPACE_NAME = "ignore_whitespace";
    private static final String IGNORE_WHITESPACE_TITLE = "Ignore Whitespaces";
    private static final String IGNORE_WHITESPACE_DESCRIPTION = " Whether whitespace characters should be taken into account when showing differences in text files.";
    private static final String IGNORE_CAPITALIZATION_NAME = "ignore_capitalization";
    private static final String IGNORE_CAPITALIZATION_TITLE = "Ignore Capitalization";
    private static final String IGNORE_CAPITALIZATION_DESCRIPTION = " Whether letter case should be taken into account when showing differences in text files.";
    private static final String IGNORE_SEQUENCE_NUMBER_NAME = "ignore_sequence_number";
    private static final String IGNORE_SEQUENCE_NUMBER_TITLE = "Ignore Sequence Number";
    private static final String IGNORE_SEQUENCE_NUMBER_DESCRIPTION = " Whether COBOL sequence numbers should be taken into account when showing differences in text files.";
    private static final String SUCCESSFUL_UPDATE_MESSAGE = "Display settings were updated successfully.";

    private static final String WEBIU_THEME_COMBOBOX_NAME = "webUIThemeComboBox";
    private static final String WEBIU_THEME_COMBOBOX_TITLE = "Select WebUI theme";
    private static final String WEBIU_THEME_COMBOBOX_HELP =
            "Select the WebUI theme that you would like to use.";

    private static final String COMPACT_VIEW_ENABLE = "Enabled";
    private static final String COMPACT_VIEW_DISABLE = "Disabled";
    /**
     * The %s receives COMPACT_VIEW_ENABLE or COMPACT_VIEW_DISABLE, depending on the admin's
     * compact view setting when the form is built.
     */
    private static final String COMPACT_VIEW_DEFAULT_TEMPLATE = "Use admin setting (%s)";

    /**
     * Set in initialize and used to register the form, to check for errors and to append messages
     * and errors.
     */
    Controller controller;
    private Engine engine;
    private User user;
    /**
     * The input fields below are created by createDisplayPrefs and its helpers and stay null until
     * then. updateDisplayPrefs reads them, so it depends on that earlier call.
     */
    private InputBoolean tutorialMode, versionOrder, scmConsolidationMethod;
    private InputSelect<DropDownItem> view;
    private InputText dateFormatPatternInput, timeFormatPatternInput;
    private InputSelect<DropDownItem> compactView;
    private InputSelect<DropDownItem> defaultVersion;
    private InputCheckbox defaultVersionCommentLocationLinks;
    private InputBoolean nextPageScrollMode;
	private InputSelect<DropDownItem> defaultScale;
	private DiffViewerItemCaptionSelector diffViewerItemCaptionSelector;
    private InputCheckbox ignoreWhitespace;
    private InputCheckbox ignoreCapitalization;
    private InputCheckbox ignoreSequenceNumber;
    /**
     * Created only when the product supports WebUI themes; updateDisplayPrefs checks the same
     * feature flag before reading it.
     */
    private InputSelect<DropDownItem> webUIThemeComboBox;

    /**
     * Must be called before createDisplayPrefs or updateDisplayPrefs, since both read user, engine
     * and controller without null checks.
     */
    public void initialize(Controller controller, User user)
    {
        this.controller = controller;
        this.engine = controller.getEngine();
        this.user = user;
    }

    /**
     * Adds a header and two free-text inputs prefilled with the user's stored patterns. Validation
     * happens only on update, in setDateFormatPattern and setTimeFormatPattern.
     */
    private void createDateSettings(Form settingsForm)
    {
        InputHeader dateTimeHeader = new InputHeader(DATE_AND_TIME_HEADER, false);
        settingsForm.addInput(dateTimeHeader);

        dateFormatPatternInput = new InputText();
        dateFormatPatternInput.setName(DATE_FORMAT_PATTERN_INPUT_NAME);
        dateFormatPatternInput.setTitle(DATE_FORMAT_PATTERN_INPUT_TITLE);
        dateFormatPatternInput.setEncodedHelpDoc(DATE_FORMAT_PATTERN_INPUT_HELP);
        dateFormatPatternInput.setDefaultValue(user.getDateFormatPattern());
        settingsForm.addInput(dateFormatPatternInput);

        timeFormatPatternInput = new InputText();
        timeFormatPatternInput.setName(TIME_FORMAT_PATTERN_INPUT_NAME);
        timeFormatPatternInput.setTitle(TIME_FORMAT_PATTERN_INPUT_TITLE);
        timeFormatPatternInput.setEncodedHelpDoc(TIME_FORMAT_PATTERN_INPUT_HELP);
        timeFormatPatternInput.setDefaultValue(user.getTimeFormatPattern());
        settingsForm.addInput(timeFormatPatternInput);
    }

    private void createDiffViewerSettings(Form settingsForm)
    {
        InputHeader diffViewerSettingsHeader = new InputHeader(DIFF_VIEWER_HEADER, false);
        settingsForm.addInput(diffViewerSettingsHeader);

        defaultVersion = new InputSelect<DropDownItem>();
        defaultVersion.setName(DEFAULT_REVISION_COMPARATION_NAME);
        defaultVersion.setTitle(DEFAULT_REVISION_COMPARATION_TITLE);
        defaultVersion.setEncodedHelpDoc(DEFAULT_REVISION_COMPARATION_DESCRIPTION);

        // Options follow the order returned by getUsableGUIOrder. Each item's value is the
        // constant's name(), so updateDisplayPrefs can turn the submitted value back into the enum
        // with valueOf. The label comes from getName().
        List<DiffViewerDisplayMode> diffViewerDisplayModes = DiffViewerDisplayMode.getUsableGUIOrder();
        for (DiffViewerDisplayMode value : diffViewerDisplayModes)
        {
            defaultVersion.addItem(new DropDownItem(value.name(), value.getName()));
        }
        // Preselects using name(), the same form as the item values added above.
        defaultVersion.setDefaultValue(user.getDefaultVersionPreference().name());
        settingsForm.addInput(defaultVersion);

        defaultVersionCommentLocationLinks = InputCheckbox.create(DEFAULT_REVISION_COMPARATION_COMMENT_LOCATION_LINKS_NAME);
        defaultVersionCommentLocationLinks.setChecked(user.getDefaultVersionCompareCommentLocationLinks());
        defaultVersionCommentLocationLinks.setLabelText(DEFAULT_REVISION_COMPARATION_COMMENT_LOCATION_LINKS_DESCRIPTION);
        settingsForm.addInput(defaultVersionCommentLocationLinks);

        // updateDisplayPrefs reads this with getValueBoolean(); the Y/Enabled pair matches a true
        // default from isNextPageScrollMode().
        nextPageScrollMode = new InputBoolean("N", "Disabled", "Y", "Enabled");
        nextPageScrollMode.setName(ENABLE_NEXT_PAGE_SCROLLING_NAME);
        nextPageScrollMode.setTitle(ENABLE_NEXT_PAGE_SCROLLING_TITLE);
        nextPageScrollMode.setEncodedHelpDoc(ENABLE_NEXT_PAGE_SCROLLING_DESCRIPTION);
        nextPageScrollMode.setDefaultValue(user.isNextPageScrollMode());
        settingsForm.addInput(nextPageScrollMode);

		defaultScale = new InputSelect<DropDownItem>();
        defaultScale.setName(DEFAULT_SCALE_NAME);
		defaultScale.setTitle(DEFAULT_SCALE_TITLE);
		defaultScale.setEncodedHelpDoc(DEFAULT_SCALE_DESCRIPTION);

        // The same name()-as-value scheme is used for every zoom level, so
        // PagedImageDiffZoomLevel.valueOf can parse the submitted value back.
        for (PagedImageDiffZoomLevel value : PagedImageDiffZoomLevel.getAllValues())
        {
            defaultScale.addItem(new DropDownItem(value.name(), value.getLabel()));
        }
        defaultScale.setDefaultValue(user.getDiffViewerDefaultScale().name());
        settingsForm.addInput(defaultScale);

        diffViewerItemCaptionSelector = new DiffViewerItemCaptionSelector();
        // The selector holds the caption content as an int of bits taken from the user. A
        // submitted value of zero is rejected in updateCaptionItemPattern.
        diffViewerItemCaptionSelector.setBitsValue(user.getDiffViewerCaptionItemContent());
        diffViewerItemCaptionSelector.setName(DIFF_VIEWER_ITEM_CAPTION);
        diffViewerItemCaptionSelector.setTitle(DIFF_VIEWER_ITEM_TITLE);
        diffViewerItemCaptionSelector.setEncodedHelpDoc(DIFF_VIEWER_ITEM_TITLE_HELP);
        settingsForm.addInput(diffViewerItemCaptionSelector);

        ignoreWhitespace = InputCheckbox.create(IGNORE_WHITESPACE_NAME);
        ignoreWhitespace.setChecked(user.getIgnoreWhitespace());
        ignoreWhitespace.setTitle(IGNORE_WHITESPACE_TITLE);
        ignoreWhitespace.setLabelText(IGNORE_WHITESPACE_DESCRIPTION);
        settingsForm.addInput(ignoreWhitespace);

        ignoreCapitalization = InputCheckbox.create(IGNORE_CAPITALIZATION_NAME);
        ignoreCapitalization.setChecked(user.getIgnoreCapitalization());
        ignoreCapitalization.setTitle(IGNORE_CAPITALIZATION_TITLE);
        ignoreCapitalization.setLabelText(IGNORE_CAPITALIZATION_DESCRIPTION);
        settingsForm.addInput(ignoreCapitalization);

        ignoreSequenceNumber = InputCheckbox.create(IGNORE_SEQUENCE_NUMBER_NAME);
        ignoreSequenceNumber.setChecked(user.getIgnoreSequenceNumber());
        ignoreSequenceNumber.setTitle(IGNORE_SEQUENCE_NUMBER_TITLE);
        ignoreSequenceNumber.setLabelText(IGNORE_SEQUENCE_NUMBER_DESCRIPTION);
        settingsForm.addInput(ignoreSequenceNumber);
    }

    /**
     * Adds the general inputs (tutorial, revision order, materials mode, file view, compact view),
     * then the optional theme selector, then the date/time and diff viewer sections. It then
     * registers the form with the controller and wraps it in a tab.
     */
    public void createDisplayPrefs(TabControl userPrefsTabControl)
    {
        Form form = new Form("user_display_settings");
        form.setSubmitTitle("Save");

        tutorialMode = new InputBoolean("N", "Off", "Y", "On");
        tutorialMode.setName("tutorial");
        tutorialMode.setTitle("Tutorial Mode");
        tutorialMode.setEncodedHelpDoc("Display tutorial pop-up boxes to assist in understanding the screens?");
        tutorialMode.setDefaultValue(user.wantTutorials());
        form.addInput(tutorialMode);

        versionOrder = new InputBoolean("U", "Upload order", "A", "Alphabetical");
        versionOrder.setName("versionOrder");
        versionOrder.setTitle("Revision Ordering");
        versionOrder.setEncodedHelpDoc("Whether to list file revisions alphabetically or by order of upload?");
        // True only when the stored order is ALPHABETICAL. updateDisplayPrefs maps true back to
        // ALPHABETICAL and false to UPLOAD.
        versionOrder.setDefaultValue(user.getPreferredVersionOrder().equals(VersionOrder.ALPHABETICAL));
        form.addInput(versionOrder);

        scmConsolidationMethod = new InputBoolean("N", "Separate", "A", "Overlay");
        scmConsolidationMethod.setName("scmConsolidationMethod");
        scmConsolidationMethod.setTitle("Materials Display Mode");
        scmConsolidationMethod.setEncodedHelpDoc("Whether to display review materials in Overlay or Separate mode?");
        // Only CONSOLIDATE_ALL shows as Overlay, and any other stored method shows as Separate.
        // Saving with Separate writes CONSOLIDATE_NONE.
        scmConsolidationMethod.setDefaultValue(user.getPreferredScmConsolidationMethod() == ScmConsolidationMethod.CONSOLIDATE_ALL);
        form.addInput(scmConsolidationMethod);

        view = new InputSelect<DropDownItem>();
        view.setName("view");
        view.setTitle("File View");
        view.setEncodedHelpDoc("Default style to display files within a changelist");
        // One option per ChildrenStyle constant. The value is name() and the label is displayName,
        // which updateDisplayPrefs reverses with valueOf.
        for (PathTree.ChildrenStyle childrenStyle : PathTree.ChildrenStyle.values())
        {
            view.addItem(new DropDownItem(childrenStyle.name(), childrenStyle.displayName));
        }
        view.setDefaultValue(user.getPreferredView().name());
        form.addInput(view);

        compactView = new InputSelect<DropDownItem>();
        // The admin setting is read here only to label the third option; choosing it stores
        // BooleanOption.DEFAULT rather than the admin's current value.
        boolean adminCompactView = engine.getSystemGlobals().useCompactView();

        compactView.addItem(new DropDownItem(BooleanOption.ENABLED.getValue(), COMPACT_VIEW_ENABLE));
        compactView.addItem(new DropDownItem(BooleanOption.DISABLED.getValue(), COMPACT_VIEW_DISABLE));
        // For example, an admin setting of true yields the label "Use admin setting (Enabled)".
        String compactViewDefaultItemName = String.format(COMPACT_VIEW_DEFAULT_TEMPLATE, adminCompactView ? COMPACT_VIEW_ENABLE : COMPACT_VIEW_DISABLE);

        compactView.addItem(new DropDownItem(BooleanOption.DEFAULT.getValue(), compactViewDefaultItemName));

        compactView.setName("compactView");
        compactView.setTitle("Compact View");
        compactView.setEncodedHelpDoc("Whether the Review Summary screen should be displayed in a format that uses less vertical space.");
        // Preselects the user's BooleanOption by its string value. updateDisplayPrefs converts the
        // submitted value back with BooleanOption.fromString.
        compactView.setDefaultValue(user.getCompactViewSetting().getValue());
        form.addInput(compactView);

        // updateDisplayPrefs guards the theme read with this same check, because
        // webUIThemeComboBox is created only here.
        if (Product.getFeatures().supportsWebUIThemes())
        {
            createWebUIThemeComboBox(form);
        }

        createDateSettings(form);
        createDiffViewerSettings(form);

        controller.addForm(form);

        userPrefsTabControl.addTab(new SettingsFormTab(DISPLAY_PREFS_TOKEN, "Display", "Display", new Form[]{form}, controller));
    }

    /**
     * The combo is optional and starts with a "Default" null item whose value is the empty string.
     * Choosing it makes updateDisplayPrefs store "" as the user's theme key.
     */
    private void createWebUIThemeComboBox(Form form)
    {
        webUIThemeComboBox = new InputSelect<DropDownItem>();
        webUIThemeComboBox.setName(WEBIU_THEME_COMBOBOX_NAME);
        webUIThemeComboBox.setTitle(WEBIU_THEME_COMBOBOX_TITLE);
        webUIThemeComboBox.setEncodedHelpDoc(WEBIU_THEME_COMBOBOX_HELP);
        webUIThemeComboBox.setValueRequired(false);
        webUIThemeComboBox.setIncludeNullItem(true);
        webUIThemeComboBox.setNullItemDisplayName("Default");
        webUIThemeComboBox.setNullItemValue("");

        IWebUIThemesManager webUIThemesManager = engine.getWebUIThemesManager();
        List<IWebUITheme> webUIThemes = webUIThemesManager.enumThemes();
        // Sorts the list from enumThemes in place by title, ignoring case, so "alpha" and "Beta"
        // appear in that order.
        Collections.sort(webUIThemes, new Comparator<IWebUITheme>()
        {
            public int compare(IWebUITheme webUITheme1, IWebUITheme webUITheme2)
            {
                return webUITheme1.getTitle().compareToIgnoreCase(webUITheme2.getTitle());
            }
        });
        for (IWebUITheme nextTheme : webUIThemes)
        {
            // The theme key is the submitted value and the title is what the user sees.
            DropDownItem item = new DropDownItem(nextTheme.getKey(), nextTheme.getTitle());
            webUIThemeComboBox.addItem(item);
        }

        String webUIThemeKey = user.getWebUIThemeKey();
        // Only a non-blank stored key is preselected; a null, empty or whitespace-only key leaves
        // no default value set.
        if (StringUtils.isNotBlank(webUIThemeKey))
        {
            webUIThemeComboBox.setDefaultValue(webUIThemeKey);
        }

        form.addInput(webUIThemeComboBox);
    }

    /**
     * Copies every input onto the user in memory, including pattern values that failed validation.
     * Persistence happens only if no step appended an error, so an invalid pattern or an empty
     * caption selection blocks the save of all settings.
     */
    public void updateDisplayPrefs()
    {
        user.setTutorialMode(tutorialMode.getValueBoolean());
        user.setPreferredVersionOrder(versionOrder.getValueBoolean() ? VersionOrder.ALPHABETICAL : VersionOrder.UPLOAD);
        user.setPreferredScmConsolidationMethod(scmConsolidationMethod.getValueBoolean() ? ScmConsolidationMethod.CONSOLIDATE_ALL : ScmConsolidationMethod.CONSOLIDATE_NONE);
        // No fallback here: a value that is not a ChildrenStyle constant name makes valueOf throw
        // IllegalArgumentException. The offered values are exactly those names.
        user.setPreferredView(PathTree.ChildrenStyle.valueOf(view.getValue()));
        user.setCompactView(BooleanOption.fromString(compactView.getValue()));
        setDateFormatPattern();
        setTimeFormatPattern();

        if (Product.getFeatures().supportsWebUIThemes())
        {
            // Receives "" when the "Default" null item is chosen.
            user.setWebUIThemeKey(webUIThemeComboBox.getValue());
        }

        // A submitted value that matches no DiffViewerDisplayMode name falls back to ALL. The
        // result is stored further down, after the scale setting.
        DiffViewerDisplayMode diffPref;
        try
        {
            diffPref = DiffViewerDisplayMode.valueOf(defaultVersion.getValue());
        }
        catch (IllegalArgumentException e)
        {
            diffPref = DiffViewerDisplayMode.ALL;
        }

        // Checkbox states are copied directly with no validation.
        user.setDefaultVersionCompareCommentLocationLinks(defaultVersionCommentLocationLinks.isChecked());

        user.setIgnoreWhitespace(ignoreWhitespace.isChecked());
        user.setIgnoreCapitalization(ignoreCapitalization.isChecked());
        user.setIgnoreSequenceNumber(ignoreSequenceNumber.isChecked());

        user.setNextPageScrollMode(nextPageScrollMode.getValueBoolean());
        
		PagedImageDiffZoomLevel diffViewerDefaultScale;
        try
        {
        	// Any value that is not a PagedImageDiffZoomLevel name falls back to
        	// DEFAULT_ZOOM_LEVEL instead of failing the update.
        	diffViewerDefaultScale = PagedImageDiffZoomLevel.valueOf(defaultScale.getValue());
        }
        catch (IllegalArgumentException e)
        {
        	diffViewerDefaultScale = PagedImageDiffZoomLevel.DEFAULT_ZOOM_LEVEL;
        }
        user.setDiffViewerDefaultScale(diffViewerDefaultScale);

        user.setDefaultVersionPreference(diffPref);

        // Runs last among the checks. An error it appends stops the save below, just as a pattern
        // error does.
        updateCaptionItemPattern();

        // Errors can come from the date pattern, the time pattern or the caption step. The user is
        // saved, and the success message appears, only if none of them added one.
        if (!controller.haveErrors())
        {
            user.save();
            controller.appendMessage(SUCCESSFUL_UPDATE_MESSAGE);
        }
    }

    /**
     * A bits value of zero means no caption element was selected. In that case the user's stored
     * value is kept, the selector is set back to it and an error is appended. For example,
     * clearing every option leaves the previous caption content on the user and prevents
     * user.save().
     */
    private void updateCaptionItemPattern()
    {
        int newCaptionItemContent = diffViewerItemCaptionSelector.getBitsValue();
        if (newCaptionItemContent != 0)
        {
            user.setDiffViewerCaptionItemContent(newCaptionItemContent);
        }
        else
        {
            int existingDatabaseValue = user.getDiffViewerCaptionItemContent();
            // Reset to the stored value
            diffViewerItemCaptionSelector.setBitsValue(existingDatabaseValue);
            controller.appendError(String.format(DIFF_VIEWER_ITEM_CAPTION_ERROR, DIFF_VIEWER_ITEM_TITLE));
        }
    }

    /**
     * Constructing SimpleDateFormat is used only as a check: it throws IllegalArgumentException
     * for a malformed pattern, which becomes a form error. "yyyy-MM-dd" passes, while an unquoted
     * letter that is not a pattern letter fails. The pattern is set on the user either way, and
     * the appended error is what keeps it from being saved.
     */
    private void setDateFormatPattern()
    {
        String dateFormatPattern = dateFormatPatternInput.getValue();
        try
        {
            new SimpleDateFormat(dateFormatPattern);

        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            controller.appendError(DATE_FORMAT_PATTERN_ERROR);
        }
        user.setDateFormatPattern(dateFormatPattern);
    }

    /**
     * Uses the same SimpleDateFormat check as the date pattern, so any pattern that class accepts
     * passes here, including date letters. An invalid value is still set on the user, and the
     * appended error blocks the save.
     */
    private void setTimeFormatPattern()
    {
        String timeFormatPattern = timeFormatPatternInput.getValue();
        try
        {
            new SimpleDateFormat(timeFormatPattern);

        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            controller.appendError(TIME_FORMAT_PATTERN_ERROR);
        }
        user.setTimeFormatPattern(timeFormatPattern);
    }
}
