/*
 * Builds an admin page that edits the system triggers, with one tab per trigger and, in each tab,
 * a form holding an executable path and a parameter text. doInit loads the triggers and builds a
 * forms array in step with them, so forms[i] always edits triggers[i]. On page load,
 * doAdminPageLoad takes the first submitted form, validates it and saves its trigger, and
 * remembers that tab as active. If anything was saved, it purges the engine caches, rebuilds the
 * system triggers and regenerates the forms. print then renders the tab control with the
 * remembered tab selected.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.DataModelStringReplacements;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.triggers.CollabTrigger;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputServerPath;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * An Admin Wizard used to configure the triggers used to notify external scripts of system events.
 *
 * @see CollabTrigger
 */
public class AdminTriggers extends AbstractAdminWizardPage {

    private static final String TUTORIAL_HEADER = "This wizard allows you to configure a trigger to be executed for each of the system trigger events.";
    /**
     * Holds HTML markup (line breaks, tt tags and a help link) and is printed unescaped inside a
     * paragraph by TriggersFormTab, so any text added here must stay valid HTML.
     */
    private static final String TUTORIAL_OVERVIEW =
            "The \"Executable\" field takes the name of a file to be executed when the event is triggered. The specified file must exist.<br>" +
                    "The \"Parameters\" field is used to specify arguments passed to the executable.<br><br>" +

                    "See " + CommonHtml.getLinkToHelpPage("admin-var-subst", "this page of the manual") + " for variable substitutions that work in these parameters.  " +
                    "For example, <tt>${review.creator.name}</tt> is the full name of the user who created the current review.<br><br>" +

                    "The trigger execution happens after the database transaction that causes it has been committed.<br><br>" +

                    "If the executable outputs anything on stdout that will be logged as INFO.  " +
                    "If the executable outputs anything on stderr that will be logged as WARNING.  " +
                    "If the executable returns a non-zero exit code that will be logged as ERROR.";

    /**
     * Each prefix gets the trigger's sequence number appended, so every trigger's form and inputs
     * have distinct names; e.g. sequence 3 gives triggerForm3, triggerFile3 and triggerArgs3.
     * unpackFormToMetaData looks the inputs up by the same composed names.
     */
    private static final String FORM_TRIGGER = "triggerForm";
    private static final String INPUT_TRIGGER_FILE = "triggerFile";
    private static final String INPUT_TRIGGER_PARAMETERS = "triggerArgs";

    private TabControl triggersTabControl;

    /**
     * Indexed in step with forms: doAdminPageLoad saves triggers[i] when forms[i] was submitted,
     * so the two arrays must be built together, as in doInit.
     */
    private CollabTrigger[] triggers;

    private Form[] forms;

    /**
     * Relies on doInit having built triggersTabControl and on activeTabIndex from doAdminPageLoad,
     * so after submitting the second trigger its tab is shown again instead of the first.
     */
    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
        // Activate correct tab
        triggersTabControl.setActiveTabIndex(activeTabIndex);
        triggersTabControl.emit( out );
    }

    public boolean hasEmDash() {
        return true;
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
        return Product.getFeatures().supportsServerSideTriggers();
    }

    public String getPageTitle() {
        return " Triggers";
    }

    @Override
    public String getHelpContextToken() {
        return "admin-triggers";
    }

    /**
     * Reloads the triggers from the engine on each init and builds one form per trigger. Each form
     * is registered with addForm, which doAdminPageLoad needs to see whether it was submitted.
     * Each form is then wrapped alone in its own tab, whose token and title are both the trigger
     * title and whose tooltip is its description.
     */
    public void doInit() {
        super.doInit();

        triggersTabControl = new TabControl( "Triggers" );
        {
            triggers = CollabTrigger.loadSystemTriggers(getEngine());
            forms = new Form[triggers.length];
            for ( int i = 0; i < forms.length; i++ ) {
                forms[i] = createForm(triggers[i]);
                addForm(forms[i]);
                triggersTabControl.addTab( new TriggersFormTab( triggers[i].getTitle(), triggers[i].getTitle(), triggers[i].getDescription(), new Form[] {forms[i]}, this ) );
            }
        }
    }

    /**
     * Only the first submitted form is handled, because the loop breaks there, so at most one
     * trigger is saved per request. needsUpdate stays false when validation failed or nothing
     * changed, and then the caches and triggers are left as they are. Always returns null.
     */
    protected Controller doAdminPageLoad(boolean fillFormSuccessful)
            throws CollabAdminChangeException {
        boolean needsUpdate = false;
        // Check if we need to commit changes to any of the forms
        for ( int i = 0; i < forms.length; i++ ) {
            if ( forms[i].wasSubmitted() ) {
                needsUpdate = unpackFormToMetaData( forms[i], triggers[i] );
                // Set even when validation failed, so the tab that holds the error message is the
                // one shown.
                activeTabIndex = i;
                break;
            }
        }

        if ( needsUpdate ) {
            Engine engine = getEngine();
            // Runs only after unpackFormToMetaData has saved the trigger. The caches are purged
            // before SystemGlobals.createTriggers is called, and formsRegenerate then rebuilds the
            // inputs.
            engine.purgeCaches(true);
            SystemGlobals.createTriggers(engine);
            formsRegenerate();
        }

        return null;
    }

    /**
     * Appends a rule that gives header cells in prompt tables a width of 10em.
     */
    public String getStyle() {
        return super.getStyle() + "\nTABLE.PromptTable TH { width: 10em; }";
    }

    /**
     * The form's defaults come from the trigger's current executable and arguments. The executable
     * is limited to 1024 characters and the parameters to between 0 and 2048.
     */
    private Form createForm(CollabTrigger trigger) {
        Form form = new Form();

        form.setName(FORM_TRIGGER + trigger.getSequenceNumber());

        InputServerPath triggerFile = new InputServerPath();
        triggerFile.setName(INPUT_TRIGGER_FILE + trigger.getSequenceNumber());
        triggerFile.setTitle("Executable");
        triggerFile.setEncodedHelpDoc("Specify full path to the executable. Max 1024 characters.");
        triggerFile.setDefaultValue(trigger.getExecutable());
        // Left optional so a trigger can be cleared by submitting an empty path.
        // unpackFormToMetaData demands a path only when the parameters are not blank.
        triggerFile.setRequireInput(false);
        triggerFile.setMaxLength(1024);
        triggerFile.setWidth(128);
        form.addInput(triggerFile);

        InputTextArea triggerArgs = new InputTextArea();
        triggerArgs.setName(INPUT_TRIGGER_PARAMETERS + trigger.getSequenceNumber());
        triggerArgs.setTitle("Parameters");
        triggerArgs
                .setEncodedHelpDoc("Specify parameters for the executable. Max 2048 characters.");
        triggerArgs.setMinLength(0);
        triggerArgs.setMaxLength(2048);
        triggerArgs.setNumRows(10);
        triggerArgs.setWidth(128);
        triggerArgs.setDefaultValue(trigger.getArguments());

        form.addInput(triggerArgs);

        return form;
    }

    /**
     * Update definition and save it to database if anything changed. Validates
     * entered input for correctness.
     *
     * @return true if trigger definition was updated
     */
    private boolean unpackFormToMetaData(Form form, CollabTrigger trigger) {
        InputServerPath inputFile = (InputServerPath) form.getInputByName(INPUT_TRIGGER_FILE +
                trigger.getSequenceNumber());
        String newTriggerFile = inputFile.getValue();

        InputText inputArgs = (InputText) form.getInputByName(INPUT_TRIGGER_PARAMETERS +
                trigger.getSequenceNumber());
        String newTriggerArgs = inputArgs.getValue();

        // Validation runs only when the parameters contain non-whitespace text. For example, an
        // empty file with parameters of "  " passes and both values are stored as given, while an
        // empty file with parameters "x" fails with "No trigger file was specified".
        // whyReplacementFails returns null when the substitutions in the parameters are
        // acceptable, and an error message otherwise.
        if (StringUtils.isNotBlank( newTriggerArgs ) ) {
            if (newTriggerFile == null || newTriggerFile.length() == 0) {
                form.registerValidationError( this, inputFile,
                        "No trigger file was specified" );
                return false;
            }

            String error = DataModelStringReplacements.whyReplacementFails( newTriggerArgs );
            if ( error != null ) {
                form.registerValidationError(this, inputArgs, error);
                return false;
            }
        }

        // A null stored value always counts as a change, even when the submitted value is empty as
        // well, so the first submit of a trigger that was never set saves it. Both fields are set
        // before the single save call.
        boolean needsUpdate = false;
        String currentValue = trigger.getExecutable();
        if ( currentValue == null || !currentValue.equals( newTriggerFile ) ) {
            trigger.setExecutable( newTriggerFile );
            needsUpdate = true;
        }
        currentValue = trigger.getArguments();
        if ( currentValue == null || !currentValue.equals( newTriggerArgs ) ) {
            trigger.setArguments( newTriggerArgs );
            needsUpdate = true;
        }

        if ( needsUpdate ) {
            trigger.save( getEngine() );
        }

        return needsUpdate;
    }

    /**
     * Index into forms and into the tab control. It starts at the first tab and is changed only by
     * doAdminPageLoad.
     */
    private int activeTabIndex = 0;


    /**
     * A form tab that displays a single trigger definition.
     */
    private static class TriggersFormTab extends SettingsFormTab { 
        public TriggersFormTab(String token, String title, String tooltip, Form[] forms, Controller controller) {
            super( token, title, tooltip, forms, controller );
        }

        @Override
        public void printTabContent(HtmlWriter out) throws IOException {
            // The edition check is repeated here at render time, and an error bar is printed
            // instead of the tutorial and the form.
            if ( !Product.getFeatures().supportsServerSideTriggers() ) {
                CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
                out.println("Server-side triggers are not available in this edition of " + Product.current.getProductName() );
                CommonHtml.printNoteBarEnd(out);
                return;
            }
            // Defines a global JavaScript function for select elements that shows the form group
            // named by the selected option and hides the groups named by the other options.
            out.printJavaScriptStart();
            out.println("updateFormVisibility = function( selection ) {" );
            out.println("  var formId = selection.form.id");
            out.println("  for( var i = 0; i<selection.length; i++ ) {" );
            out.println("    if ( i == selection.selectedIndex )");
            out.println("      showFormGroup( selection.form.name, selection.options[i].value )");
            out.println("    else");
            out.println("      hideFormGroup( selection.form.name, selection.options[i].value )");
            out.println("}}" );
            out.printJavaScriptEnd();
            CommonHtml.printTutorialBoxStart(out, false);
            out.println("<p>" + AdminTriggers.TUTORIAL_HEADER + "</p>");
            out.println("<p>" + AdminTriggers.TUTORIAL_OVERVIEW + "</p>");
            CommonHtml.printTutorialBoxEnd(out);
            // doInit gives each tab a one-element form array, so this prints one title box, headed
            // by the trigger title, with the trigger description as its intro paragraph.
            for ( Form form : getForms() ) {
                CommonHtml.printTitleBoxStart(out, getTitle());
                CommonHtml.printTitleBoxStartContent(out);
                out.println("<p>" + getTooltip() + "</p>");
                form.printAsLongForm( getController(), out);
                CommonHtml.printTitleBoxEnd(out);
            }
        }
    }
}
