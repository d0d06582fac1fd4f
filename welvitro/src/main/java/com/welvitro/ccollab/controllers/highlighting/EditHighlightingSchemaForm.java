/*
 * Builds the tabbed editor for one highlighting schema: a General tab with the schema's own
 * settings, plus one tab each for keywords, keyword patterns, strings, constants, comments,
 * embedded code and miscellaneous patterns. The constructor creates every tab in a fixed order,
 * registers each sub-form with the controller and keeps it in a local list so that a submission on
 * any tab can be detected. On save, the submitted tab is found; it either saves its own data or,
 * for the General tab, has its fields copied into the schema data; then the schema is persisted
 * and the controller's highlighting cache is reset. `activeTabIndex` carries the tab that was just
 * submitted or acted on to the next `print`, which then shows that tab and resets the index.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.extjs.tab.AbstractTab;
import com.welvitro.extjs.tab.FormsBasedTab;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.highlighting.LexemeType;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EditHighlightingSchemaForm extends BaseHighlightingForm {
    private static final String FORM_ID = "edit_highlighting_schema_form";

    /**
     * Tab ids all start with FORM_ID, so the General tab's id is
     * "edit_highlighting_schema_form_general_tab"; `submitGeneralData` compares a submitted tab's
     * token against this id.
     */
    private static final String TAB_ID_GENERAL = FORM_ID + "_general_tab";
    private static final String TAB_ID_KEYWORDS = FORM_ID + "_keywords_tab";
    private static final String TAB_ID_KEYWORD_PATTERNS = FORM_ID + "_keyword_patterns_tab";
    private static final String TAB_ID_CONSTANT_PATTERNS = FORM_ID + "_constant_patterns_tab";
    private static final String TAB_ID_COMMENT_PATTERNS = FORM_ID + "_comment_patterns_tab";
    private static final String TAB_ID_INNER_PATTERNS = FORM_ID + "_inner_patterns_tab";
    private static final String TAB_ID_FUNCTION_PATTERNS = FORM_ID + "_function_patterns_tab";
    private static final String TAB_ID_STRING_PATTERNS = FORM_ID + "_string_patterns_tab";

    /**
     * Position of the tab to show on the next render. It is set by `getSubmittedTab` or
     * `executeAction`, and `print` reads it once and puts it back to 0.
     */
    private int activeTabIndex = 0;

    /**
     * Every sub-form built for the tabs, in creation order; `shouldSubmitData` scans it to tell
     * whether any tab posted.
     */
    private final List<Form> forms = new ArrayList<Form>();

    private TabControl tabControl;

    private InputText schemaTitle_InputText;

    private InputTextArea schemaDescription_InputText;

    private InputCheckbox isLanguageCaseSensitive_CheckBox;

    private InputTextArea extensions_InputText;

    /**
     * Holds schema keys as item values, with an empty value for "None".
     */
    private InputSelect<DropDownItem> parentSchema_ComboBox;

    public EditHighlightingSchemaForm(HighlightingController controller, IHighlightingSchema schema) {
        super(FORM_ID, controller, schema);

        setSubmitTitle("Save");
        setHasRevert(false);
        setScrollPreserved(false);

        // The tabs must be created after the control exists, because each create method appends to
        // it.
        tabControl = new TabControl(FORM_ID);

        // Tabs are appended in call order, and that order fixes the indexes held in
        // `activeTabIndex`: General is 0, Keywords 1, Keyword Patterns 2, Strings 3, Constants 4,
        // Comments 5, Embedded Code 6 and Miscellaneous 7. Reordering these calls changes which
        // tab is reopened after a submit.
        createGeneralTab();
        createKeywordsTab();
        createKeywordPatternsTab();
        createStringPatternsTab();
        createConstantPatternsTab();
        createCommentPatternsTab();
        createInnerPatternsTab();
        createMiscPatternsTab();
    }

    /**
     * Walks the candidate's chain of base schemas and rejects it if any schema on the chain has
     * the edited schema's key (ignoring case), or if the candidate's key is blank. Listing such a
     * candidate would let the edited schema become its own ancestor. For example, when editing A,
     * a candidate C whose parent is B, whose parent is A, is rejected once the walk reaches A.
     */
    private boolean canBeParent(String schemaKey, IHighlightingSchema nextSchema) {
        String nextSchemaKey = nextSchema.getKey();
        if (StringUtils.isBlank(nextSchemaKey)) {
            return false;
        }

        if (nextSchemaKey.equalsIgnoreCase(schemaKey)) {
            return false;
        }

        IHighlightingSchema parentSchema = nextSchema.getParentSchema();
        // A null parent means the root was reached without meeting the edited key, so the
        // candidate is accepted.
        return parentSchema == null || canBeParent(schemaKey, parentSchema);
    }

    private void createParentSchemaComboBox(Form form) {
        parentSchema_ComboBox = new InputSelect<>();
        parentSchema_ComboBox.setName(FORM_ID + "_parent_schema");
        parentSchema_ComboBox.setTitle("Based on");
        parentSchema_ComboBox.setEncodedHelpDoc("Select a schema this schema is based on");
        parentSchema_ComboBox.setValueRequired(false);

        // The empty-key "None" item comes first so that the base schema can be cleared.
        parentSchema_ComboBox.addItem(new DropDownItem("", "None"));
        IHighlightingSchemasManager highlightingManager = getHighlightingManager();
        Collection<IHighlightingSchema> highlightingSchemas = highlightingManager.enumSchemas();

        List<IHighlightingSchema> sortedSchemas = new ArrayList<IHighlightingSchema>(highlightingSchemas);
        // Candidates are listed by title, ignoring case, so "abc" and "ABC" sort together.
        Collections.sort(sortedSchemas, new Comparator<IHighlightingSchema>() {
            @Override
            public int compare(IHighlightingSchema o1, IHighlightingSchema o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });

        String schemaKey = schema.getKey();

        for (IHighlightingSchema nextSchema : sortedSchemas) {
            if (!canBeParent(schemaKey, nextSchema))
                continue;

            parentSchema_ComboBox.addItem(new DropDownItem(nextSchema.getKey(), nextSchema.getTitle()));
        }

        // Preselects the base schema currently stored in the schema data.
        parentSchema_ComboBox.setDefaultValue(schemaData.getParentSchemaGuidRawData());
        form.addInput(parentSchema_ComboBox);
    }

    private void createGeneralTab() {
        // The form is named with TAB_ID_GENERAL, and the same form object is wrapped in the
        // General SettingsFormTab below.
        Form form = new Form(TAB_ID_GENERAL);
        form.setSubmitTitle("Save");
        getController().addForm(form);
        forms.add(form);

        schemaTitle_InputText = new InputText();
        schemaTitle_InputText.setName(FORM_ID + "_schema_title");
        schemaTitle_InputText.setTitle("Schema name");
        // The title must be 1 to 127 characters; the description and the extensions text are each
        // limited to 255.
        schemaTitle_InputText.setMinLength(1);
        schemaTitle_InputText.setMaxLength(127);
        schemaTitle_InputText.setDefaultValue(schema.getTitle());
        form.addInput(schemaTitle_InputText);

        schemaDescription_InputText = new InputTextArea();
        schemaDescription_InputText.setName(FORM_ID + "_schema_description");
        schemaDescription_InputText.setTitle("Schema description");
        schemaDescription_InputText.setMinLength(0);
        schemaDescription_InputText.setMaxLength(255);
        schemaDescription_InputText.setNumRows(4);
        schemaDescription_InputText.setDefaultValue(schema.getDescription());
        form.addInput(schemaDescription_InputText);

        // The "Based on" selector sits between the description and the case-sensitivity checkbox
        // on this tab.
        createParentSchemaComboBox(form);

        isLanguageCaseSensitive_CheckBox = InputCheckbox.create(FORM_ID + "_is_case_sensitive");
        isLanguageCaseSensitive_CheckBox.setTitle("Language is case-sensitive");
        isLanguageCaseSensitive_CheckBox.setChecked(schema.isCaseSensitive());
        form.addInput(isLanguageCaseSensitive_CheckBox);

        extensions_InputText = new InputTextArea();
        extensions_InputText.setName(FORM_ID + "_extensions");
        extensions_InputText.setTitle("File extensions");
        extensions_InputText.setMinLength(0);
        extensions_InputText.setMaxLength(255);
        extensions_InputText.setNumRows(10);
        // Extensions are edited as one raw text value from the schema data, not as a parsed list.
        extensions_InputText.setDefaultValue(schemaData.getExtensionsRawData());
        form.addInput(extensions_InputText);

        tabControl.addTab(new SettingsFormTab(form.getName(), "General", "General", new Form[] { form }, getController()));
    }

    private void createKeywordsTab() {
        // Both keyword forms are registered with the controller and added to `forms`, like the
        // forms of every pattern tab below.
        EditKeywordsForm editKeywordsForm = new EditKeywordsForm(getController(), schema);
        getController().addForm(editKeywordsForm);
        forms.add(editKeywordsForm);

        EditKeywordsDataForm editKeywordsDataForm = new EditKeywordsDataForm(getController(), schema);
        getController().addForm(editKeywordsDataForm);
        forms.add(editKeywordsDataForm);

        // EditKeywordsTab takes the data form before the edit form, whereas EditLexemePatternsTab
        // takes the edit form first.
        EditKeywordsTab editKeywordsTab = new EditKeywordsTab(TAB_ID_KEYWORDS, "Keywords", "Keywords", schema,
                editKeywordsDataForm, editKeywordsForm);
        editKeywordsTab.setTutorial(new String[] { "This tab allows you to specify a list of reserved identifiers and keywords used by the selected " +
                "computer language. These keywords will be highlighted in Diff Viewer." });
        tabControl.addTab(editKeywordsTab);
    }

    private void createKeywordPatternsTab() {
        // Each pattern tab follows the same pattern: an edit form for one LexemeType, a data form
        // for the same type, and a tab joining them. Only the type, the tab id, the titles and the
        // tutorial text change.
        EditLexemePatternForm form = new EditLexemePatternForm(getController(), LexemeType.KEYWORD);
        getController().addForm(form);
        forms.add(form);

        EditLexemePatternsDataForm editLexemePatternsDataForm = new EditLexemePatternsDataForm(getController(), schema, LexemeType.KEYWORD);
        getController().addForm(editLexemePatternsDataForm);
        forms.add(editLexemePatternsDataForm);

        EditLexemePatternsTab editLexemePatternsTab = new EditLexemePatternsTab(TAB_ID_KEYWORD_PATTERNS, "Keyword Patterns",
                "Keyword Patterns", schema, LexemeType.KEYWORD, form, editLexemePatternsDataForm);
        editLexemePatternsTab.setTutorial(new String[] {
                "<p>In addition to reserving specific lists of " +
                "words, some computer languages reserve entire ranges of words. For example, in C and C++ any identifiers that start with " +
                "two underscore characters are reserved.</p> " +
                "<p>This tab allows you to specify a list of patterns to denote reserved identifiers and keywords used by the selected " +
                "computer language.</p> " +
                "<p>Text fragments that match the specified patterns will be highlighted in Diff Viewer. To specify patterns use " +
                "Java-style regular expressions.</p>" });
        tabControl.addTab(editLexemePatternsTab);
    }

    private void createConstantPatternsTab() {
        EditLexemePatternForm form = new EditLexemePatternForm(getController(), LexemeType.CONSTANT);
        getController().addForm(form);
        forms.add(form);

        EditLexemePatternsDataForm editLexemePatternsDataForm = new EditLexemePatternsDataForm(getController(), schema, LexemeType.CONSTANT);
        getController().addForm(editLexemePatternsDataForm);
        forms.add(editLexemePatternsDataForm);

        EditLexemePatternsTab editLexemePatternsTab = new EditLexemePatternsTab(TAB_ID_CONSTANT_PATTERNS, "Constants",
                "Constants", schema, LexemeType.CONSTANT, form, editLexemePatternsDataForm);
        editLexemePatternsTab.setTutorial(new String[] {
                "<p>This tab allows you to specify a list of patterns to denote constants within the selected " +
                "computer language.</p> " +
                "<p>Text fragments that match the specified patterns will be highlighted in Diff Viewer. To specify patterns use " +
                "Java-style regular expressions.</p>" });
        tabControl.addTab(editLexemePatternsTab);
    }

    private void createCommentPatternsTab() {
        EditLexemePatternForm form = new EditLexemePatternForm(getController(), LexemeType.COMMENT);
        getController().addForm(form);
        forms.add(form);

        EditLexemePatternsDataForm editLexemePatternsDataForm = new EditLexemePatternsDataForm(getController(), schema, LexemeType.COMMENT);
        getController().addForm(editLexemePatternsDataForm);
        forms.add(editLexemePatternsDataForm);

        EditLexemePatternsTab editLexemePatternsTab = new EditLexemePatternsTab(TAB_ID_COMMENT_PATTERNS, "Comments",
                "Comments", schema, LexemeType.COMMENT, form, editLexemePatternsDataForm);
        editLexemePatternsTab.setTutorial(new String[] { "<p>This tab allows you to specify a list of patterns to denote comments within the selected " +
                "computer language.</p> " +
                "<p>Text fragments that match the specified patterns will be highlighted in Diff Viewer. To specify patterns use " +
                "Java-style regular expressions.</p>" });
        tabControl.addTab(editLexemePatternsTab);
    }

    private void createInnerPatternsTab() {
        EditLexemePatternForm form = new EditLexemePatternForm(getController(), LexemeType.INNER);
        getController().addForm(form);
        forms.add(form);

        // The embedded-code tab uses the inner-patterns data form, which picks an embedded schema,
        // in place of the generic pattern data form.
        EditInnerPatternsDataForm editInnerPatternsDataForm = new EditInnerPatternsDataForm(getController(), schema);
        getController().addForm(editInnerPatternsDataForm);
        forms.add(editInnerPatternsDataForm);

        EditLexemePatternsTab editLexemePatternsTab = new EditLexemePatternsTab(TAB_ID_INNER_PATTERNS, "Embedded Code Patterns",
                "Embedded Code Patterns", schema, LexemeType.INNER, form, editInnerPatternsDataForm);
        editLexemePatternsTab.setTutorial(new String[] {
                "<p>Some computer languages may include fragments of code on another computer language. Typical examples are " +
                "client-side and server-side scripts. Based on HTML, they include fragments of embedded code on JavaScript, PHP, " +
                "ASP.Net, Ruby and other languages.</p> " +
                "<p>This tab allows you to specify a list of patterns to denote embedded code fragments within the selected " +
                "computer language.</p> " +
                "<p>Text fragments that match the specified patterns will be highlighted in Diff Viewer. To specify patterns use " +
                "Java-style regular expressions.</p>" });
        tabControl.addTab(editLexemePatternsTab);
    }

    private void createMiscPatternsTab() {
        // The "Miscellaneous Patterns" tab edits the FUNCTIONAL lexeme type.
        EditLexemePatternForm form = new EditLexemePatternForm(getController(), LexemeType.FUNCTIONAL);
        getController().addForm(form);
        forms.add(form);

        EditLexemePatternsDataForm editLexemePatternsDataForm = new EditLexemePatternsDataForm(getController(), schema, LexemeType.FUNCTIONAL);
        getController().addForm(editLexemePatternsDataForm);
        forms.add(editLexemePatternsDataForm);

        EditLexemePatternsTab editLexemePatternsTab = new EditLexemePatternsTab(TAB_ID_FUNCTION_PATTERNS, "Miscellaneous Patterns",
                "Miscellaneous Patterns", schema, LexemeType.FUNCTIONAL, form, editLexemePatternsDataForm);
        editLexemePatternsTab.setTutorial(new String[] {
                "<p>This tab allows you to specify a list of any other functional patterns to be highlighted.</p> " +
                "<p>Text fragments that match the specified patterns will be highlighted in Diff Viewer. To specify patterns use " +
                "Java-style regular expressions.</p>" });
        tabControl.addTab(editLexemePatternsTab);
    }

    private void createStringPatternsTab() {
        EditLexemePatternForm editLexemePatternForm = new EditLexemePatternForm(getController(), LexemeType.STRING);
        getController().addForm(editLexemePatternForm);
        forms.add(editLexemePatternForm);

        EditLexemePatternsDataForm editLexemePatternsDataForm = new EditLexemePatternsDataForm(getController(), schema, LexemeType.STRING);
        getController().addForm(editLexemePatternsDataForm);
        forms.add(editLexemePatternsDataForm);

        EditLexemePatternsTab editLexemePatternsTab = new EditLexemePatternsTab(TAB_ID_STRING_PATTERNS, "Strings",
                "Strings", schema, LexemeType.STRING, editLexemePatternForm, editLexemePatternsDataForm);
        editLexemePatternsTab.setTutorial(new String[] { "<p>This tab allows you to specify a list of patterns to denote string literals within the selected " +
                "computer language.</p> " +
                "<p>Text fragments that match the specified patterns will be highlighted in Diff Viewer. To specify patterns use " +
                "Java-style regular expressions.</p>" });
        tabControl.addTab(editLexemePatternsTab);
    }

    /**
     * Copies the General tab's inputs into the schema data, but only when the submitted tab's
     * token is the General tab id. It returns false, before any field is written, if the token
     * differs or the new title is already used by another schema.
     */
    private boolean submitGeneralData(String submittedTabId) {
        if (!TAB_ID_GENERAL.equals(submittedTabId)) {
            return false;
        }

        // Validate if schema title is already in use
        String schemaNewTitle = schemaTitle_InputText.getValue();
        String schemaCurrentTitle = schema.getTitle();
        // The duplicate check runs only when the title has changed, so saving with an unchanged
        // title does not match the schema against itself. The comparison is case-sensitive, so
        // renaming "Java" to "java" does trigger the check.
        if (!schemaCurrentTitle.equals(schemaNewTitle)) {
            IHighlightingSchemasManager highlightingManager = getHighlightingManager();
            if (highlightingManager.isSchemaTitleExists(schemaNewTitle)) {
                getController().appendError(String.format("Schema with name \"%s\" already exists.", schemaNewTitle));
                return false;
            }
        }

        // Set parent schema
        String parentSchemaKey = parentSchema_ComboBox.getValue();
        // All writes go to the schema data in memory; `saveData` persists them afterwards through
        // the engine object.
        schemaData.setParentSchemaGuidRawData(parentSchemaKey);

        // Set the highlighting schema title
        schemaData.setTitleRawData(schemaNewTitle);

        // Set the highlighting schema description
        schemaData.setDescriptionRawData(schemaDescription_InputText.getValue());

        // Set if language is case-sensitive
        schemaData.setCaseSensitiveRawData(isLanguageCaseSensitive_CheckBox.isChecked());

        // Set candidate file extensions
        schemaData.setExtensionsRawData(extensions_InputText.getValue());

        return true;
    }

    /**
     * Returns the first FormsBasedTab reporting a submission, or null if none did. The counter
     * advances for every tab, including tabs that are not FormsBasedTab, so it matches the tab's
     * position in the control; if the Strings tab posted, `activeTabIndex` becomes 3.
     */
    private AbstractTab getSubmittedTab() {
        AbstractTab submittedTab = null;

        List<AbstractTab> tabs = tabControl.getTabs();
        int submittedTabIndex = 0;

        for (AbstractTab tab : tabs) {
            if (tab instanceof FormsBasedTab && ((FormsBasedTab) tab).wasSubmitted()) {
                submittedTab = tab;
                break;
            }

            ++submittedTabIndex;
        }

        // When no tab was submitted, the previous active index is left untouched.
        if (null != submittedTab) {
            activeTabIndex = submittedTabIndex;
        }

        return submittedTab;
    }

    /**
     * Resetting the index right after use means a later render without a submit or action opens on
     * General.
     */
    public void print(HtmlWriter out) throws IOException {
        tabControl.setActiveTabIndex(activeTabIndex);
        activeTabIndex = 0;

        tabControl.emit(out);
    }

    @Override
    protected boolean shouldSubmitData() {
        // Any registered sub-form that posted counts as a submission of this composite form, even
        // though the base class would only check this form itself.
        for (Form form : forms) {
            if (form.wasSubmitted()) {
                return true; // The form was submitted.
            }
        }

        return super.shouldSubmitData();
    }

    /**
     * Returns false only when nothing was submitted. Otherwise it returns true, even when no tab
     * is found as submitted.
     */
    @Override
    public boolean saveData() {
        if (!shouldSubmitData()) {
            return false;
        }

        AbstractTab submittedTab = getSubmittedTab();
        if (null != submittedTab) {
            // Tabs with their own save logic handle their data themselves; any other submitted tab
            // goes through `submitGeneralData`, which ignores tokens other than the General tab
            // id.
            if (submittedTab instanceof BaseHighlightingTab) {
                ((BaseHighlightingTab) submittedTab).saveData();
            } else {
                String submittedTabId = submittedTab.getToken();
                submitGeneralData(submittedTabId);
            }

            // Persisting needs the schema to also be an IEngineObject; any other implementation
            // stops the save with an AssertionError.
            if (!(schema instanceof IEngineObject)) {
                throw new AssertionError("IEngineObject must be supported by IHighlightingSchema implementation.");
            }

            IEngineObject engineObject = (IEngineObject) schema;
            engineObject.save(true);

            // The highlighting cache is reset only after the schema has been saved.
            getController().resetHighlightingCache();
        }

        return true;
    }

    /**
     * Offers the action to each BaseHighlightingTab in tab order, and stops at the first one that
     * reports it ran. That tab's position becomes the active index, so the page reopens on it;
     * later tabs are not asked. Returns false when no tab ran an action.
     */
    @Override
    public boolean executeAction() {
        List<AbstractTab> tabs = tabControl.getTabs();
        int actionTabIndex = 0;

        for (AbstractTab tab : tabs) {
            if (tab instanceof BaseHighlightingTab) {
                boolean isActionExecuted = ((BaseHighlightingTab) tab).executeAction();
                if (isActionExecuted) {
                    activeTabIndex = actionTabIndex;
                    return true;
                }
            }

            ++actionTabIndex;
        }

        return false;
    }
}
