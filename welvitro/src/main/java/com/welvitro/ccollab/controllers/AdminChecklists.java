/*
 * Serves the admin wizard page that lists checklists and edits one checklist, either new or
 * existing. doInit reads the checklistId request parameter, loads that checklist (or leaves it
 * null for a new one) and builds a ChecklistEditForm around it. doAdminPageLoad validates and
 * saves a submitted form, then applies any enable or disable action to the page's checklist. print
 * emits the checklist list and, depending on the action parameter and the selected checklist, the
 * edit form. The form locks its inputs when templates use the checklist, recreates item rows that
 * were added in the browser by its generated JavaScript, and writes changes through the Engine.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.ChecklistItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.datamodel.utils.ChecklistUtils;
import com.welvitro.ccollab.html.ChecklistList;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputSpan;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Wizard page for the management of the Checklists.
 */

public class AdminChecklists extends AbstractAdminWizardPage {
    /**
     * Request parameter shared by doAdminPageLoad ("enable", "disable"), print ("edit", "new") and
     * the form, whose action URL gets "=new" appended for a new checklist.
     */
    private static final String ACTION_PARAM = "action";
    private static final String SUCESS_MESSAGE = "The changes were saved successfully";

    /**
     * Null when no checklistId is posted or when it equals NEW_CHECKLIST_ID; doAdminPageLoad
     * replaces it with the form's checklist after a save, and print uses it for the edit box
     * title.
     */
    private Checklist checklist;
    private ChecklistEditForm checklistEditForm;

    /**
     * Value of the hidden checklistId input for a checklist not yet created; both doInit and the
     * form test for it.
     */
    private static final int NEW_CHECKLIST_ID = -1;
    /**
     * Fallback returned by parseInteger for an unparseable checklistId, so a value like "abc" is
     * reported as invalid instead of throwing.
     */
    private static final int INVALID_CHECKLIST_ID = -99999;

    /**
     * Shared by the server-side style strings and the generated JavaScript, so rows added in the
     * browser are as wide as rows printed by the server.
     */
    public static final String DEFAULT_WIDTH_PX = "450px";
    
    @Override
    public boolean hasEmDash() {
        return true;
    }
	
	/**
	 * Returns the reason why the current user cannot view this page, or <code>null</code> if they can.
	 */
	@Override
    public String getWhyNotEnabled(User currentUser) {
        // Checks run in a fixed order (feature support, demo server, permission) and the first
        // failing one returns its message, which may contain an HTML link.
        if (!isFeatureSupported())
            return getPageTitle() + " is not supported in " + Product.getFeatures().getName();

        // view server settings not allowed on demo server
        if (Product.getFeatures() instanceof FeatureSetDemoServer)
            return "You cannot run server settings on this demonstration server.  If you'd like to customize the server, you can download a free trial right now from <a href=\""
                    + Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";

        // only users allowed to edit checklists can view checklists
        if (!currentUser.canEditChecklists())
            return "You are not allowed to access the Checklists screens.";

        return null;
    }
    /**
     * Returns the reason why the current user cannot change the Checklists
     * settings, or <code>null</code> if they can.
     * @see #getWhyNotEnabled(User)
     */
    @Override
    public String getWhyCanNotChange() {
        User currentUser = getCurrentUser();
        // Any reason the page cannot be viewed also means it cannot be changed, so that check is
        // reused first.
        String whyNotEnabled = getWhyNotEnabled(currentUser);
        if (StringUtils.isNotBlank(whyNotEnabled))
            return whyNotEnabled;

        if (!currentUser.isSystemAdministrator()) {
            // non-administrators can not change settings on demo server
            if (Product.getFeatures() instanceof FeatureSetDemoServer)
                return "You cannot change server settings on this demonstration server.  If you'd like to customize the server, you can download a free trial right now from <a href=\""
                        + Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
        }

        if (!currentUser.canEditChecklists()) {
            return "You are not allowed to change the Checklists settings.";
        }
        return null;
    }

    @Override
    public void doInit() {
        super.doInit();

        // With no checklistId parameter, checklist stays null and the form is built for a new
        // checklist.
        String checklistParam = getRequest().getParameter("checklistId");
        if (checklistParam != null) {
            int checklistId = NumberUtils.parseInteger(checklistParam, INVALID_CHECKLIST_ID);
            // On an unparseable id the method returns before a form is created, which leaves
            // checklistEditForm null; doAdminPageLoad checks for that.
            if (checklistId == INVALID_CHECKLIST_ID) {
                appendError("Invalid checklist specified.  Please use the links provided.");
                return;
            }

            // An id of -1 means a new checklist, so nothing is loaded and checklist stays null.
            if (checklistId != NEW_CHECKLIST_ID) {
                checklist = getEngine().loadEngineObjectById(Checklist.class, checklistId);
                if (checklist == null) {
                    appendError(String.format(ChecklistUtils.NOT_EXIST_MSG, checklistId));
                    return;
                }
            }
        }

        // Built only after checklist is resolved, so the inputs show the loaded title,
        // description, fields and items; addForm registers it with the page.
        checklistEditForm = new ChecklistEditForm(getEngine(), checklist, "checklistEditForm", this);
        addForm(checklistEditForm);
    }

    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException {
        // Saving happens only when the form was filled and submitted. A validation error returns
        // before the save and before any enable or disable action.
        if (fillFormSuccessful && checklistEditForm != null && checklistEditForm.wasSubmitted()) {
            String error = checklistEditForm.validateInputs(this);
            if (error != null) {
                appendError(error);
                return null;
            }
            checklistEditForm.updateChecklist();
            // The form may have created a new checklist, so the page takes over its instance and
            // rebuilds the form from the saved data. For example, three saved items give three
            // filled rows plus ten empty ones.
            checklist = checklistEditForm.checklist;
            appendMessage(SUCESS_MESSAGE);
            checklistEditForm = new ChecklistEditForm(getEngine(), checklist, "checklistEditForm", this);
        }

        // Enable and disable act on the checklist loaded in doInit from the same request, and
        // assertCanChange runs before either one changes it.
        String actionParameter = getRequest().getParameter(ACTION_PARAM);

        if ("disable".equals(actionParameter)) {
            assertCanChange();

            checklist.setEnabled(false);
            checklist.save(true);
            appendMessage(SUCESS_MESSAGE);
        } else if ("enable".equals(actionParameter)) {
            assertCanChange();

            // Enabling is refused while another enabled checklist has the same title, which keeps
            // enabled titles unique; disabling needs no such check.
            if (engine.doesEnabledChecklistNameAlreadyExist(checklist.getTitle())) {
                appendError(ChecklistUtils.TWO_ENABLED_WITH_THE_SAME_TITLE_MSG);
                return null;
            } else {
                checklist.setEnabled(true);
                checklist.save(true);
                appendMessage(SUCESS_MESSAGE);
            }
        }
        
        // Returns null in every case, so the page renders itself again with its messages.
        return null;
    }

    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
        out.println("<h2 class=\"workspace-header\">Checklist Configuration</h2>");
        // Without checklist support only the header and an error bar are printed.
        if (!Product.getFeatures().supportsChecklists()) {
            CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
			out.println(ChecklistUtils.DOES_NOT_SUPPORT_MSG);
			CommonHtml.printNoteBarEnd(out);
			return;
		}

        printTutorial(out);
        List<Checklist> checklists = getEngine().checklistsFind(false, 0);
        // Rows in the list link back to this page through getUrlToSelf.
        ChecklistList checklistList = new ChecklistList(getEngine(), getUrlToSelf());
        checklistList.setChecklists(checklists);
        checklistList.emit(out);

        String actionParam = getRequest().getParameter(ACTION_PARAM);
        // The form is shown for "edit" or "new", or for a selected checklist unless the action was
        // enable or disable. For example, ?checklistId=5&action=disable shows only the list, while
        // ?checklistId=5 also shows the form, titled with the truncated checklist title.
        if ("edit".equals(actionParam) || "new".equals(actionParam)
                || (checklist != null && !"disable".equals(actionParam) && !"enable".equals(actionParam))) {
            String title = (checklist == null) ? "New Checklist" : CollabUtils
                    .getTruncatedChecklistNameOrDescription(checklist.getTitle());
            CommonHtml.printTitleBoxStart(out, title);

            CommonHtml.printTitleBoxStartContent(out);
            checklistEditForm.printAsLongForm(this, out);

            CommonHtml.printTitleBoxEnd(out);
        }
    }

    private void printTutorial(HtmlWriter out) throws IOException {
        CommonHtml.printTutorialBoxStart(out, false);
        out.println("On this page, you can configure checklists to be used in reviews. A checklist is a list of items with check boxes.<br/>You create a checklist here first, and then append it to a review template in the Review Template settings.<br/>You can use multiple checklists per review.");
        CommonHtml.printTutorialBoxEnd(out);
    }

    @Override
	protected boolean isIndent() {
        return true;
    }

    @Override
    public IconImage getIcon() {
        return null;
    }

    @Override
	protected boolean isFeatureSupported() {
        return Product.getFeatures().supportsChecklists();
    }

    @Override
    public String getHelpContextToken() {
        return "checklists";
    }

    @Override
    public String getPageTitle() {
        return " Checklists";
    }

    /**
     * Edit form for one checklist. The constructor builds every input, loadInputData adds rows
     * typed in the browser, and the page calls validateInputs before updateChecklist.
     */
    public static class ChecklistEditForm extends Form {
        /**
         * Width used by item inputs recreated in loadInputData, which set a width instead of the
         * style string.
         */
        private static final int STANDARD_INPUT_TEXT_WIDTH = 60;
        private static final String TEXT_AREA_HEIGHT_PX = "38px";
        private static final String TEXT_AREA_STYLE = "overflow-y : auto; width: " + DEFAULT_WIDTH_PX + "; height: " + TEXT_AREA_HEIGHT_PX;
        private static final String INPUT_TEXT_STYLE = "width: " + DEFAULT_WIDTH_PX;
        /**
         * Maximum item length, applied both on the server and in the generated JavaScript.
         */
        private static final int STANDARD_INPUT_TEXT_MAX_LENGTH = 1024;
        private static final String ADD_ITEM_INPUT_TITLE = "Add";
        /**
         * Used as the Add button's name; ADD_ITEM_INPUT_TITLE is its visible label.
         */
        private static final String ADD_ITEM_INPUT_NAME = "Add one more field to the list";

        private Checklist checklist;
        private Engine engine;

        private InputHidden checklistIdInput;

        private InputText nameInput;
        private InputTextArea descriptionInput;

        /**
         * One checkbox per custom field of the "AdminChecklistFields" category, created by
         * pageParent.initialFieldInputs.
         */
        private List<InputCheckbox> checklistCustomFieldFormInputs;
        /**
         * Item text areas in display order, where entry i is named checklistItem(i+1);
         * loadInputData appends browser-added rows at the end.
         */
        private List<InputTextArea> checklistItemsInputList;

        /**
         * True for a new checklist or for one that getTemplatesUsingChecklist reports no templates
         * for. When false, every input is read-only and validateInputs rejects the submit.
         */
        private boolean canEditChecklist;

        /**
         * Items are posted as checklistItem1, checklistItem2 and so on; the JavaScript uses the
         * same prefix so that loadInputData can find the added rows.
         */
        private static final String ITEM_INPUT_TEXT_NAME = "checklistItem";
        private static final String CHECKLIST_FIELD_PREFIX = "checklistField";


        /**
         * Provides the custom-field helpers initialFieldInputs and getSelectedFieldDescriptions.
         */
        private  AbstractAdminWizardPage pageParent;

        public ChecklistEditForm(Engine engine, final Checklist checklist, String formName,
                AbstractAdminWizardPage pageParent) {
            super();
            this.engine = engine;
            this.checklist = checklist;
            this.pageParent = pageParent;
            setName(formName);
            // A new checklist posts with action=new, so print shows the form again after the
            // submit.
            if (checklist == null)
                setAction(getAction() + "?" + ACTION_PARAM + "=new");

            canEditChecklist = checklist != null ? engine.getTemplatesUsingChecklist(true, checklist).isEmpty()
                    : true;

            // The hidden id is -1 for a new checklist; createChecklistIfNotExists and
            // validateInputs read it back to tell a new checklist apart.
            String checklistId = (checklist == null) ? Integer.toString(NEW_CHECKLIST_ID) : checklist.getId().toString();
            checklistIdInput = new InputHidden("checklistId", checklistId);
            addInput(checklistIdInput);

            InputHeader generalHeader = new InputHeader("General Settings");
            if (!canEditChecklist) 
                generalHeader.setEncodedSubtext(ChecklistUtils.CANNOT_MODIFY_CHECKLIST_IN_USE_MSG);
            addInput(generalHeader);

            nameInput = new InputText();
            nameInput.setTitle("Name");
            nameInput.setName("checklistName");
            nameInput.setValue((checklist == null) ? "New Checklist" : CollabUtils
                    .getTruncatedChecklistNameOrDescription(checklist.getTitle()));
            nameInput.setMinLength(0);
            nameInput.setMaxLength(255);
            nameInput.setStyle(INPUT_TEXT_STYLE);
            addInput(nameInput);
            
            descriptionInput = new InputTextArea();
            descriptionInput.setTitle("Description");
            descriptionInput.setName("checklistDescription");
            descriptionInput.setValue((checklist == null) ? "" : checklist.getDescription());
            descriptionInput.setMinLength(0);
            descriptionInput.setMaxLength(255);
            descriptionInput.setStyle(TEXT_AREA_STYLE);
            addInput(descriptionInput);

            if (!canEditChecklist) {
                nameInput.setReadOnly(true);
                descriptionInput.setReadOnly(true);
            }
            
            addInput(new InputSpan());

            // Checklist Custom Fields inputs
             InputHeader customFieldsHeader = new InputHeader("Checklist Custom Fields", false);
             addInput(customFieldsHeader);

            List<MetaDataDescription> fields = engine.metaDataDescriptionsForCategory(
                    "AdminChecklistFields", true);
             List<MetaDataDescription> selectedFields;
             // A new checklist starts with every field in the category checked; an existing one
             // shows its stored selection.
             if (checklist == null) selectedFields = fields;
             else selectedFields = checklist.getMetaDataFieldDescriptions(true);

             // Checkboxes are named with CHECKLIST_FIELD_PREFIX, and updateChecklist reads them
             // back through getSelectedFieldDescriptions with the same prefix.
             checklistCustomFieldFormInputs = pageParent.initialFieldInputs(fields, selectedFields,
             CHECKLIST_FIELD_PREFIX, this);

             if (!canEditChecklist)
                 for (InputCheckbox checklistCustomFieldFormInput : checklistCustomFieldFormInputs)
                     checklistCustomFieldFormInput.setReadOnly(true);
             
             addInput(new InputSpan());
             
            //Checklist Items inputs
            InputHeader checklistHeader = new InputHeader("Checklist Items");
            if (!canEditChecklist) 
                checklistHeader.setEncodedSubtext(ChecklistUtils.CANNOT_MODIFY_CHECKLIST_IN_USE_MSG);
            else
                checklistHeader.setEncodedSubtext(
                		"To add more items, simply click 'Add' and you will be presented with additional "
						+ "inputs to add more items.");
            addInput(checklistHeader);
            // Added as a submit so that printFormSubmit prints it beside the default submit; its
            // onclick returns false, so it adds a row instead of posting.
            addSubmit(createAddItemInputButton());
            
            // Row count: ten blank rows for a new checklist, the existing items plus ten blank
            // rows when editable, and exactly the existing items when locked. For example, three
            // items give 13 editable rows, with Items 1 to 3 filled.
            int numToDisplay;
            List<ChecklistItem> checklistItems = null;
            if (checklist == null) {
                numToDisplay = 10; // Default # of empty rows to display for a
                                   // new checklist.
            } else {
                checklistItems = engine.getItemsForChecklist(checklist);
                if (!canEditChecklist)
                    numToDisplay = checklistItems.size();
                else
                    numToDisplay = 10 + checklistItems.size();
            }
            checklistItemsInputList = new ArrayList<InputTextArea>(numToDisplay);

            for (int i = 0; i < numToDisplay; i++) {
                InputTextArea checklistItem = new InputTextArea();
                checklistItem.setTitle("Item " + Integer.toString(i + 1));
                checklistItem.setName(ITEM_INPUT_TEXT_NAME + Integer.toString(i + 1));
                // Testing checklist == null first keeps the loop from calling size on the null
                // item list of a new checklist.
                if (checklist == null || i >= checklistItems.size()) {
                    checklistItem.setDefaultValue("");
                } else {
                    checklistItem.setDefaultValue(checklistItems.get(i).getItemName());
                }
                checklistItem.setStyle(TEXT_AREA_STYLE);
                checklistItem.setMinLength(0);
                checklistItem.setMaxLength(STANDARD_INPUT_TEXT_MAX_LENGTH);
                if (!canEditChecklist)
                    checklistItem.setReadOnly(true);
                checklistItemsInputList.add(checklistItem);
                addInput(checklistItem);
            }
        }

        // Overriding this form method which is called when the form is
        // re-displayed.
        // Used to load input fields added via the "Add" button (which uses js
        // to add inputs).
        // We dynamically create these here, so you can see them when the form
        // is re-shown.
        @Override
        public boolean loadInputData(FormContainer container, HttpServletRequest request) {
            // Fixed inputs are filled by super. Rows added in the browser are then rebuilt by
            // probing checklistItem(size+1), (size+2) and so on until a name is missing. For
            // example, with 13 rows and two added, indices 14 and 15 are created and the scan
            // stops at 16; a gap in the numbering ends the scan early.
            boolean superResult = super.loadInputData(container, request);
            if (wasFormSubmitted(request.getParameterMap())) {
                int index = checklistItemsInputList.size() + 1;
                String fieldValue = request.getParameter(ITEM_INPUT_TEXT_NAME + index);
                while (fieldValue != null) {
                    InputTextArea checklistItem = createItemListInput(fieldValue, index);
                    checklistItemsInputList.add(checklistItem);
                    addInput(checklistItem);
                    index++;
                    fieldValue = request.getParameter(ITEM_INPUT_TEXT_NAME + index);
                }
            }
            return superResult;
        }

        /**
         * Sets both the default value and the value, so the posted text is kept when the form is
         * shown again.
         */
        private InputTextArea createItemListInput(String fieldValue, int index) {
            InputTextArea checklistItem = new InputTextArea();
            checklistItem.setTitle("Item " + Integer.toString(index));
            checklistItem.setName(ITEM_INPUT_TEXT_NAME + Integer.toString(index));
            checklistItem.setDefaultValue(fieldValue);
            checklistItem.setValue(fieldValue);
            checklistItem.setWidth(STANDARD_INPUT_TEXT_WIDTH);
            checklistItem.setMinLength(0);
            checklistItem.setMaxLength(STANDARD_INPUT_TEXT_MAX_LENGTH);
            if (!canEditChecklist)
                checklistItem.setReadOnly(true);
            return checklistItem;
        }

        private InputButton createAddItemInputButton() {
            InputButton addItemButton = new InputButton();
            addItemButton.setName(ADD_ITEM_INPUT_NAME);
            addItemButton.setTitle(ADD_ITEM_INPUT_TITLE);
            addItemButton.setOnClick("addItemInputRow(); return false;");
            addItemButton.setCssClass("Button");
            return addItemButton;
        }

        @Override
        public void printFormSubmit(FormContainer container, HtmlWriter out, boolean enabled, boolean needSubmitId)
                throws IOException {
            // Each extra submit, here the Add button, is printed followed by spacing before the
            // default submit.
            for (InputButton button : this.<InputButton> getSubmits()) {
                button.printFormElement(container, out);
                out.print("&nbsp;&nbsp;&nbsp;&nbsp;");
            }
            super.printFormDefaultSubmit(out, enabled, needSubmitId);
        }

        /**
         * Order matters: a new checklist must exist before its title, description and items are
         * set, and saveAll persists everything at the end. Call it only after validateInputs has
         * returned null.
         */
        void updateChecklist() {
            createChecklistIfNotExists();
            updateGeneralFields();
            checklist.setMetaDataFieldDescriptions(pageParent.getSelectedFieldDescriptions(
                    engine.metaDataDescriptionsForCategory("AdminChecklistFields", true),
                    CHECKLIST_FIELD_PREFIX,
                    checklistCustomFieldFormInputs, -1));
            engine.saveAll();
        }

        private void createChecklistIfNotExists() {
            // A checklist is created only when there is no instance and the hidden id still reads
            // -1; it is created with the current items, which updateGeneralFields then sets again.
            if (checklist == null && NumberUtils.parseInteger(checklistIdInput.getValue(), NEW_CHECKLIST_ID) == NEW_CHECKLIST_ID) {
                checklist = engine.checklistCreate(nameInput.getValue(), descriptionInput.getValue(),
                        getItemsFromInputs());
            }
        }

        private void updateGeneralFields() {
            checklist.setTitle(nameInput.getValue());
            checklist.setDescription(descriptionInput.getValue());
            engine.setItemsForChecklist(checklist, getItemsFromInputs());
        }

        /**
         * Keeps non-empty values in row order, including duplicates; whitespace-only text counts
         * as non-empty. For example, "a", "", "b" gives ["a", "b"].
         */
        private List<String> getItemsFromInputs() {
            List<String> stringItems = new ArrayList<String>();
            for (InputText item : checklistItemsInputList) {
                if (!StringUtils.isEmpty(item.getValue()))
                    stringItems.add(item.getValue());
            }
            return stringItems;
        }

        /**
         * Returns false at the first repeated non-empty value. The comparison is exact, so "a" and
         * "a " are different items.
         */
        private boolean checkForDuplicateItems() {
            Set<String> itemSet = new HashSet<String>();
            for (InputText item : checklistItemsInputList) {
                if (!StringUtils.isEmpty(item.getValue())) {
                    if (!itemSet.add(item.getValue()))
                        return false;
                }
            }
            return true;
        }

        /**
         * Runs the checks in order and returns the first failing message, or null when valid. For
         * example, renaming enabled "A" to "B" while another enabled "B" exists is refused, and
         * keeping "A" skips the lookup. An existing disabled checklist skips the name check
         * because the else branch also requires checklist == null.
         */
        public String validateInputs(Controller controller) {
            if (!canEditChecklist) 
                return ChecklistUtils.CANNOT_MODIFY_CHECKLIST_IN_USE_MSG;
            if (getItemsFromInputs().isEmpty())
                return ChecklistUtils.NO_VALID_ITEMS_MSG;
            if (StringUtils.isEmpty(nameInput.getValue()))
                return ChecklistUtils.EMPTY_NAME_MSG;
            if (!checkForDuplicateItems())
                return ChecklistUtils.DUPLICATE_ITEMS_MSG;
            if (checklist != null && checklist.isEnabled()) {
                // A renamed enabled checklist must not take the name of another enabled one
                if (!checklist.getTitle().equals(nameInput.getValue()) && engine.doesEnabledChecklistNameAlreadyExist(nameInput.getValue())) {
                    return ChecklistUtils.TWO_ENABLED_WITH_THE_SAME_TITLE_MSG;
                }
            } else {
                // A new checklist must not have the same name as an enabled one
                if (checklist == null && NumberUtils.parseInteger(checklistIdInput.getValue(), NEW_CHECKLIST_ID) == NEW_CHECKLIST_ID && engine.doesEnabledChecklistNameAlreadyExist(nameInput.getValue())) {
                    return ChecklistUtils.TWO_ENABLED_WITH_THE_SAME_TITLE_MSG;
                }    
            }
            return null;
        }

        @Override
        public void printAsLongForm(FormContainer container, HtmlWriter out) throws IOException {
            // The script is printed before the form, so addItemInputRow is already defined when
            // Add is clicked.
            out.printJavaScriptStart();
            printAddInputJS(out);
            out.printJavaScriptEnd();
            super.printAsLongForm(container, out);
        }

        private void printAddInputJS(HtmlWriter out) throws IOException {
            // Relies on the form's table being printed with the id of the form name plus "Table".
            String tableId = getName() + "Table";
            out.println("function addItemInputRow() {");
            out.println("    var table = document.getElementById('" + tableId + "');");
            // The new row's number is the current row count of the second tbody minus two, taken
            // before the row is appended. That number must equal the next index loadInputData
            // probes, or the posted value is never read.
            out.println("    var tbody = table.getElementsByTagName('tbody')[1];");

        out.println("    var row = document.createElement('tr');");

        out.println("    var labelTd = document.createElement('td');");
        out.println("    labelTd.setAttribute('class', 'tableLeftColumn ');");

        out.println("    var labelDiv= document.createElement('div');");
        out.println("    labelDiv.setAttribute('class', 'formCaption');");
         out.println("    labelDiv.appendChild(document.createTextNode('Item ' + (tbody.getElementsByTagName('tr').length - 2) + ':'));");
        out.println("    labelTd.appendChild(labelDiv);");
        out.println("    var inputTd = document.createElement('td');");

        out.println("    var inputText = document.createElement('textarea');");

         out.println("    inputText.name = '" + ITEM_INPUT_TEXT_NAME
                 + "' + (tbody.getElementsByTagName('tr').length - 2);");

        out.println("    inputText.className = 'PlainText x-form-text x-form-field';");
        out.println("    inputText.maxLength = '" + STANDARD_INPUT_TEXT_MAX_LENGTH + "';");
        // Sets the page flag wizardConfirmNavigate when the new text area changes or receives a
        // key-up.
        out.println("    inputText.setAttribute('onchange', 'wizardConfirmNavigate = true;');");
        out.println("    inputText.setAttribute('onkeyup', 'wizardConfirmNavigate = true;')");

        // Matches TEXT_AREA_STYLE so that rows added in the browser look like the rows printed by
        // the server.
        out.println("    inputText.style.width = '" + DEFAULT_WIDTH_PX + "';");
        out.println("    inputText.style.height = '" + TEXT_AREA_HEIGHT_PX + "';");
        out.println("    inputText.style.overflowY = 'auto';");
        out.println("    inputText.rows = 1;");
        out.println("    inputTd.appendChild(inputText);");

        out.println("    row.appendChild(labelTd);");
        out.println("    row.appendChild(inputTd);");
        out.println("    tbody.appendChild(row);");
        out.println("}");

        }
    }
}
