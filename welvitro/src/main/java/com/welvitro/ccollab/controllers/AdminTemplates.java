/*
 * Admin wizard page that lists review templates in two tabs, active and disabled, and lets an
 * administrator create, edit, enable or disable them. doInit resolves the templateId request
 * parameter to a stored template, or to none for a new one. It then builds one TemplateEditForm
 * per tab and wraps each in a ReviewTemplatesFormTab. print emits the tab control, and each tab
 * renders its template list; for the edit and new actions, the enabled tab also renders the edit
 * form. On submit, doAdminPageLoad validates the enabled tab's form, then either writes the inputs
 * into the template or, when reviews already use it, disables it and saves the edits into a fresh
 * copy that takes over its group and default assignments. Form inputs are built from engine data
 * and read back by name prefix and position, so construction and the update methods must stay in
 * step.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewTemplateRelation;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.ReviewTemplateChecklists;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;
import com.welvitro.ccollab.datamodel.utils.TemplateUtils;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.ReviewTemplateList;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputSpan;
import com.welvitro.html.form.InputTable;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.html.form.TemplateChecklistsInput;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * template and the tab control are set in doInit and read later by doAdminPageLoad and print; if
 * doInit stops on a bad templateId they stay null.
 */
public class AdminTemplates extends AbstractAdminWizardPage {

    /**
     * Sentinel templateId meaning "create a new template"; a form built without a template writes
     * it into its hidden field, and createTemplateIfNotExists checks for it again.
     */
    private static final int NEW_TEMPLATE_ID = -1;
    /**
     * Fallback passed to parseInteger so an unparsable templateId can be told apart from the
     * new-template sentinel; for example "abc" parses to -99999 and is reported as an error.
     */
    private static final int INVALID_TEMPLATE_ID = -99999;
    /**
     * Template named by the templateId parameter; stays null when the parameter is absent, is -1,
     * or fails to resolve.
     */
    private ReviewTemplate template;
    /**
     * Holds the enabled and disabled tabs; stays null when doInit returns early, and print then
     * emits nothing.
     */
    private TabControl reviewTemplatesTabControl;


    /**
     * Result of TemplateEditForm.validateInputs, which picks how doAdminPageLoad saves: EDITABLE
     * edits in place or creates, IN_USED saves into a copy and disables the original,
     * VALIDATION_FAILED saves nothing and skips the enable or disable action.
     */
    public enum TemplateState {
        VALIDATION_FAILED,
        IN_USED,
        EDITABLE,
    }


    @Override
    public String getPageTitle() {
        return "Review Templates";
    }

    @Override
    public IconImage getIcon() {
        return IconImage.FORM;
    }

    @Override
    public String getHelpContextToken() {
        return "admin-workflow";
    }

    /**
     * The page is offered only when the product edition supports multiple workflows;
     * getWhyNotEnabled reports this case first.
     */
    @Override
    protected boolean isFeatureSupported() {
        return Product.getFeatures().supportsMultipleWorkflows();
    }


    /**
     * Returns null when the user may open the page, otherwise the first failing reason, checked in
     * this order: edition support, demonstration server, then the user's template-edit permission.
     * The demo message embeds an HTML link built from the product URL.
     */
    @Override
    public String getWhyNotEnabled(final User currentUser) {
        if(!isFeatureSupported()) {
            return getPageTitle() + " is not supported in " + Product.getFeatures().getName();
        }
        if( Product.getFeatures() instanceof FeatureSetDemoServer) {
            return "You cannot run server settings on this demonstration server.  " +
                   "If you'd like to customize the server, you can download a free trial right now from <a href=\"" +
                   Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
        }

        if(!currentUser.canEditTemplates()) {
            return "You are not allowed to access the Review Template screens.";
        }
        return null;

    }

    /**
     * Returns null when the current user may change templates. Any reason from getWhyNotEnabled is
     * returned first, since a user who cannot open the page cannot change it either.
     */
    @Override
    public String getWhyCanNotChange() {
        User currentUser = getCurrentUser();
        String whyNotEnabled = getWhyNotEnabled(currentUser);
        if (StringUtils.isNotBlank(whyNotEnabled)) {
            return whyNotEnabled;
        }

        if (!currentUser.isSystemAdministrator() && Product.getFeatures() instanceof FeatureSetDemoServer) {
            return "You cannot change server settings on this demonstration server.  " +
                   "If you'd like to customize the server, you can download a free trial right now from <a href=\"" +
                   Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
        }

        else if (!currentUser.canEditTemplates()) {
            return "You are not allowed to change the Review Template settings.";
        }

        return null;
    }


    /**
     * Parses templateId before building any forms. A missing parameter or -1 leaves template null,
     * meaning a new template. An unparsable value or an unknown id appends an error and returns
     * before the tab control exists. Each tab then gets its own TemplateEditForm over the same
     * template, registered through addForm.
     */
    @Override
    public void doInit(){
        super.doInit();
        final String templateParam = getRequest().getParameter("templateId");
        final Engine engine = getEngine();
        if(templateParam != null) {
            // Example: templateId=12 gives 12 and loads that template; templateId=-1 skips
            // loading; templateId=x gives -99999 and is rejected.
            int templateId = NumberUtils.parseInteger( templateParam, INVALID_TEMPLATE_ID);
            if(templateId == INVALID_TEMPLATE_ID) {
                appendError("Template id is empty");
                return ;
            }

            if(templateId != NEW_TEMPLATE_ID) {
                this.template = engine.loadEngineObjectById(ReviewTemplate.class, templateId);
                if(template == null) {
                    appendError(String.format("No review template with id %s", templateId));
                    return ;
                }
            }
        }
        // The enabled tab is added first, so it has index 0, which activeTabIndex selects by
        // default.
        reviewTemplatesTabControl = new TabControl("RemoteTemplates");
        reviewTemplatesTabControl.setExtended(true);

        // The two forms need distinct names because both are added to the same page; only this
        // enabled-tab form is checked for a submission in doAdminPageLoad.
        templateEditForm_enabled = new TemplateEditForm(engine,template,this);
        templateEditForm_enabled.setName("templateEditFormEnabled");
        addForm(templateEditForm_enabled);

        // The tab token doubles as title and tooltip; ReviewTemplatesFormTab compares its title
        // with ENABLED_REVIEWTEMPLATES_TOKEN to decide which template list and whether the edit
        // form appear.
        ReviewTemplatesFormTab enabledFormTab = new ReviewTemplatesFormTab(ENABLED_REVIEWTEMPLATES_TOKEN,
                                                                           ENABLED_REVIEWTEMPLATES_TOKEN,
                                                                           ENABLED_REVIEWTEMPLATES_TOKEN,
                                                                           new Form[]{templateEditForm_enabled},
                                                                           this);
        reviewTemplatesTabControl.addTab(enabledFormTab);


        // Built and registered like the enabled form, but printTabContent prints an edit form only
        // on the enabled tab, so this tab shows just its list.
        templateEditForm_disabled = new TemplateEditForm(engine,template,this);
        templateEditForm_disabled.setName("templateEditFormDisabled");
        addForm(templateEditForm_disabled);

        ReviewTemplatesFormTab disabledFormTab = new ReviewTemplatesFormTab(DISABLED_REVIEWTEMPLATES_TOKEN,
                                                                            DISABLED_REVIEWTEMPLATES_TOKEN,
                                                                            DISABLED_REVIEWTEMPLATES_TOKEN,
                                                                            new Form[]{templateEditForm_disabled},
                                                                            this);
        reviewTemplatesTabControl.addTab(disabledFormTab);

    }

    /**
     * Runs after form filling. A submitted enabled-tab form is saved first, and only when
     * validation passes. On VALIDATION_FAILED the method returns at once, leaving the errors
     * appended by validateInputs and ignoring the action parameter. Returns null in every path.
     */
    @Override
    protected Controller doAdminPageLoad(final boolean fillFormSuccessful) throws CollabAdminChangeException {
        // The null check covers doInit returning early on a bad templateId, before any form was
        // built.
        if(fillFormSuccessful && templateEditForm_enabled != null && templateEditForm_enabled.wasSubmitted()) {
            final TemplateState state_enabled = templateEditForm_enabled.validateInputs(this);
            if( state_enabled == TemplateState.EDITABLE ) {
                // Edits the loaded template in place, or creates one first when the form was built
                // for a new template.
                templateEditForm_enabled.updateTemplate();
            }
            else if (state_enabled == TemplateState.IN_USED) {
                // The template is already used, so it is disabled and the edits go into a new copy
                // that replaces it in group and default assignments.
                templateEditForm_enabled.updateTemplateInUsed();
            }
            else {
                return null;
            }
        }

        // Enable and disable arrive as the action request parameter and act on the template loaded
        // in doInit; assertCanChange is called before either one writes.
        final String actionParameter = getRequest().getParameter("action");
        if ("disable".equals(actionParameter)) {
            assertCanChange();
            if (template.isActive()) {
                // Refuse to disable the last active template
                java.util.List<ReviewTemplate> templates = getEngine().getReviewTemplatesList(Engine.ReviewTemplateActiveState.onlyActive, 2);
                if (templates.size() == 1) {
                    appendError(String.format( TemplateUtils.DISABLE_NOT_ALLOWED_MSG, template.getName()));
                }
                else {
                    template.setActive(false);
                    template.save(true);
                }
            }
        }
        else if ("enable".equals(actionParameter)) {
            assertCanChange();
            template.setActive(true);
            template.save(true);
        }
        return null;
    }

    /**
     * Emits nothing when doInit failed before creating the tab control; otherwise selects the tab
     * at activeTabIndex, which starts at 0, the enabled tab.
     */
    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
        if (reviewTemplatesTabControl == null) {
            return;
        }
        reviewTemplatesTabControl.setActiveTabIndex(activeTabIndex);
        reviewTemplatesTabControl.emit(out);
    }
    private void printTutorial(HtmlWriter out) throws IOException {
        CommonHtml.printTutorialBoxStart(out, false);
        out.println("<p>This wizard allows you to configure templates that control the workflow rules and custom " +
                    "fields for reviews.  When only a single template is available (i.e., the default template), " +
                    "users will not be shown the template selection box when creating reviews.  Furthermore, when there " +
                    "is only one template, all changes to the Review and Defect Custom fields are immediately reflected " +
                    "in the template, without the need to edit the template.  New fields are automatically added to " +
                    "the template.</p>" +
                    "<p>Once an additional template has been created, users will need to choose the template each time " +
                    "the review is created.  It is important to specify descriptive names and appropriate " +
                    "descriptions, so users will not be confused what template to choose.  Also, with the addition of " +
                    "a user-specified template, the rules for custom fields also change.  In this case, new fields " +
                    "will not be added to any template without specific administrator action.</p>" +
                    "<p>Disabled templates will not be available for selection at review creation time, but they do " +
                    "count as a template when considering the custom field rules described above.</p>");
        CommonHtml.printTutorialBoxEnd(out);
    }

    /**
     * Form holding every setting of one review template. The constructor builds inputs from engine
     * data, preset from the template or, when it is null, from new-template defaults.
     * validateInputs then decides whether updateTemplate or updateTemplateInUsed writes the
     * submitted values back.
     */
    public class TemplateEditForm extends Form {
        /**
         * Per-item input names are a prefix plus the entity id, e.g. externalLink7; the update
         * methods strip the prefix to recover the id, so names and parsing must use the same
         * prefix.
         */
        private static final String EXTERNAL_LINK_PREFIX = "externalLink";
        private static final String DEFECT_FIELD_PREFIX = "defectField";
        private static final String REVIEW_FIELD_PREFIX = "reviewField";
        private static final String PARTICIPANT_FIELD_PREFIX = "participantField";
        private static final String REMOTE_SYSTEM_LINKING_PREFIX = "remoteSystemLinking";
        private static final String REMOTE_SYSTEM_AUTO_CREATE_WORK_ITEM_PREFIX = "remoteSystemAutoCreateWorkItem";
        private static final String REMOTE_SYSTEM_DEFAULT_PROJECT_PREFIX = "remoteSystemDefaultProject";
        private static final String WORKFLOW_SETTING_PREFIX = "workflowSettings";
        /**
         * Template being edited; null for a new template until createTemplateIfNotExists fills it,
         * and replaced by the copy after updateTemplateInUsed.
         */
        ReviewTemplate template;
        Engine engine;
        /**
         * Carries the template id, or -1 for a new one, through the submitted form.
         */
        InputHidden templateIdInput;
        private final List<InputCheckbox> reviewFieldFormInputs;
        private final List<InputCheckbox> participantFieldFormInputs;
        private final List<InputCheckbox> defectFieldFormInputs;
        private final List<InputCheckbox> externalLinkFormInputs;
        /**
         * Auto-create checkboxes, one per offered remote system, counted by validateInputs so that
         * at most one is checked.
         */
        private List<InputCheckbox> remoteSystemAutoCreateWorkItemInputs;
        /**
         * Three columns per remote system row: linking checkbox, auto-create checkbox and
         * default-project select; updateRemoteSystems reads them by these positions.
         */
        InputTable remoteSystemLinksTable = new InputTable(3);
        InputCheckbox reviewRejectReasonInput;
        InputText nameInput;
        InputTextArea descriptionInput;
        InputSelect<DropDownItem> roleInput;
        //Checklists
        TemplateChecklistsInput templateChecklistsInput;
        InputCheckbox remoteSystemLinksEnabled;
        /**
         * Exactly two checkboxes in fixed order, rework first and deadline second; updateTemplate
         * reads them by index 0 and 1.
         */
        List<InputCheckbox> workflowSettingsInput;
        /**
         * Page whose getSelectedFieldDescriptions turns the field checkboxes back into field lists
         * when saving.
         */
        private AbstractAdminWizardPage pageParent;


        /**
         * Adds inputs in display order, each section under its own header with a spacer between.
         * Without a template the defaults are: name "New Template", empty description, reject
         * reasons off, every custom field, external link and remote-system link selected, remote
         * links enabled, and both workflow settings on.
         */
        public TemplateEditForm(Engine engine, ReviewTemplate template, AbstractAdminWizardPage pageParent) {
            this.engine = engine;
            this.template = template;
            this.pageParent = pageParent;

            String templateId = template == null ? Integer.toString(NEW_TEMPLATE_ID) : template.getId().toString();
            templateIdInput = new InputHidden("templateId", templateId );
            addInput(templateIdInput);

            //General configuration
            addInput(new InputHeader("General Settings", 4));

            nameInput = new InputText();
            nameInput.setTitle("Name");
            nameInput.setName("templateName");
            nameInput.setValue(template == null ? "New Template" : template.getName());
            nameInput.setMinLength(1);
            addInput(nameInput);

            descriptionInput = new InputTextArea();
            descriptionInput.setTitle("Description");
            descriptionInput.setName("templateDescription");
            descriptionInput.setValue(template == null ? "" : template.getDescription());
            // The description allows 0 to 255 characters; the name needs at least one.
            descriptionInput.setMinLength(0);
            descriptionInput.setMaxLength(255);
            addInput(descriptionInput);

            addInput(new InputSpan());

            addInput(new InputHeader("Review Reject Reasons", 4));
            reviewRejectReasonInput = InputCheckbox.create("reviewRejectReasons");
            boolean useReviewRejectReason = template == null ? false : template.getUseReviewRejectReason();
            reviewRejectReasonInput.setChecked(useReviewRejectReason);
            reviewRejectReasonInput.setTitle("Review Reject Reasons");
            addInput(reviewRejectReasonInput);

            // The checklist section appears only when the edition supports checklists; otherwise
            // templateChecklistsInput stays null, and updateTemplate also skips checklists under
            // the same check.
            if(Product.getFeatures().supportsChecklists()) {
                addInput(new InputSpan());

                addInput(new InputHeader("Checklists", 4));
                List<Checklist> checklists = engine.checklistsFind(true, 0);
                // A new template starts with no checklists attached.
                List<ReviewTemplateChecklists> templateChecklists = template != null ? engine.reviewTemplateChecklistsFind(true, template.getId()) : Collections.EMPTY_LIST;

                templateChecklistsInput = new TemplateChecklistsInput(checklists, templateChecklists, 3);
                addInput(templateChecklistsInput);
            }


            addInput(new InputSpan());

            addInput(new InputHeader("Review Custom Fields", 4));
            // Each field section lists every field of its category, with the template's own fields
            // pre-checked.
            reviewFieldFormInputs = getFieldFormInputs("AdminReviewFields", "reviewField", "ReviewFields");

            if (Product.getFeatures().supportsParticipantCustomFields()) {
                addInput(new InputSpan());
                addInput(new InputHeader("Participant Custom Fields", 4));
                participantFieldFormInputs = getFieldFormInputs("AdminReviewParticipantFields",
                                                                "participantField", "ParticipantFields");
            }
            else {
                // Without participant-field support the list is empty, and updateTemplate skips
                // participant fields under the same feature check.
                participantFieldFormInputs = Collections.emptyList();
            }

            addInput(new InputSpan());
            addInput(new InputHeader("Defect Custom Fields", 4));
            defectFieldFormInputs = getFieldFormInputs("AdminDefectFields", "defectField", "DefectFields");

            addInput(new InputSpan());
            addInput(new InputHeader("Roles", 4));
            roleInput = new InputSelect<DropDownItem>();
            roleInput.setName("templateRoles");
            roleInput.setTitle("Roles");
            List<Role> currentRoles = Collections.emptyList();
            if(template != null) {
                currentRoles = template.getRoles(false);
            }
            // Role options come from the engine's role templates, using the first role found for
            // each name; the option value is the role id, which validateInputs and
            // setRolesByExampleId parse back. The template's current role, if any, becomes the
            // default selection.
            for(String roleTemplate : engine.roleTemplates()) {
                // Assumes rolesFind returns at least one role for each role-template name, since
                // get(0) on an empty list throws.
                Role role = engine.rolesFind(roleTemplate, false).get(0);
                roleInput.addItem( new DropDownItem(role.getId().toString(), roleTemplate) );
                if(currentRoles.contains(role)) {
                    roleInput.setDefaultValue(role.getId().toString());
                }
            }
            addInput(roleInput);

            addInput(new InputSpan());
            addInput(new InputHeader("Automatic Links", 4));
            externalLinkFormInputs = initialExternalLinkInputs();

            addInput(new InputSpan());
            addInput(new InputHeader("Remote System Links", 4));
            // Master switch for remote links; each per-system input is registered with
            // addDependentInput while the rows are built.
            remoteSystemLinksEnabled = InputCheckbox.create("remoteSystemLinksEnabled");
            remoteSystemLinksEnabled.setTitle("Enabled");
            addInput(remoteSystemLinksEnabled);
            addInput(new InputSpan());
            initRemoteSystemLinksInputs();

            setEnableInputsOnSubmit(true);

            addInput(new InputSpan());
            addInput(new InputHeader("Workflow settings", 4));
            workflowSettingsInput = initWorkflowSettingsInputs();
        }

        /**
         * Prints every submit button of the form, then the default submit with the given enabled
         * and id flags.
         */
        @Override
        public void printFormSubmit(FormContainer container, HtmlWriter out, boolean enabled, boolean needSubmitId) throws IOException {
            for ( InputButton button: super.getSubmits() ) {

                button.printFormElement(container, out);
            }
            super.printFormDefaultSubmit(out, enabled, needSubmitId);
        }


        /**
         * Lists all fields of the metadata category as checkboxes. A new template has every field
         * pre-selected, an existing one only the fields it already uses under metaFieldName.
         * prefixIndex is the same string as the matching *_FIELD_PREFIX constant that
         * updateTemplate passes when reading back.
         */
        private List<InputCheckbox> getFieldFormInputs(String fieldName, String prefixIndex, String metaFieldName) {
            List<MetaDataDescription> fields = engine.metaDataDescriptionsForCategory(fieldName, true);
            final List<MetaDataDescription> selectedFields;
            if (template == null) {
                selectedFields = fields;
            }
            else {
                selectedFields = template.getMetaDataFieldDescriptions(metaFieldName, true);
            }

            return initialFieldInputs(fields, selectedFields, prefixIndex, this);
        }

        /**
         * Builds one table row per enabled JIRA work-item remote system, from at most the 1000
         * systems the engine query returns. Each row is preset from the template: linking is
         * checked unless the system is in the template's disabled list, auto-create is checked
         * when the stored relation flag equals Engine.CHAR_Y, and the default project comes from
         * the relation.
         */
        private void initRemoteSystemLinksInputs() {
            List<RemoteSystem> allWorkItemRemoteSystems = engine.remoteSystemsFind(1000 /*all*/, null, null, RemoteSystemType.WORKITEM.name());
            List<RemoteSystem> disabledRemoteSystemAutoLinking = Collections.emptyList();
            if (template != null) {
                disabledRemoteSystemAutoLinking = template.getDisabledRemoteSystemsLinking();
            }
            List<RemoteSystemReviewTemplateRelation> relations = Collections.emptyList();
            if( template != null ) {
                relations = engine.getRemoteSystemReviewTemplateRelations(0, template.getId(), null, false);
            }

            // Indexes relations by remote-system id so each row finds its own settings; a later
            // relation with the same id overwrites an earlier one.
            HashMap<Integer, RemoteSystemReviewTemplateRelation> relationByRemoteSystemId = new HashMap<Integer, RemoteSystemReviewTemplateRelation>();
            for( RemoteSystemReviewTemplateRelation relation: relations ) {
                relationByRemoteSystemId.put(relation.getRemoteSystemId(), relation);
            }

            ArrayList<InputCheckbox> autoLinking = new ArrayList<InputCheckbox>(allWorkItemRemoteSystems.size());
            ArrayList<InputCheckbox> autoCreateWorkItems = new ArrayList<InputCheckbox>(allWorkItemRemoteSystems.size());
            ArrayList<InputSelect> defaultProjectsInputs = new ArrayList<InputSelect>(allWorkItemRemoteSystems.size());

            remoteSystemLinksTable.setHeaders(Arrays.asList(
                    new InputHeader("Automatically Add Remote System Links"),
                    new InputHeader("Automatically Create New Work Item for External Defects"),
                    new InputHeader("Default Project")
            ));

            for (RemoteSystem remoteSystem : allWorkItemRemoteSystems) {
                // only enabled JIRA remote systems are offered as options
                if(remoteSystem.isIntegrationEnabled() && RemoteSystemToken.JIRA.name().equalsIgnoreCase(remoteSystem.getToken())) {
                    final int id = remoteSystem.getId();
                    final String title = remoteSystem.getTitle();
                    // The name is prefix plus id, e.g. remoteSystemLinking42; updateRemoteSystems
                    // strips the 19-character prefix to get 42 back.
                    final InputCheckbox linking = InputCheckbox.create(REMOTE_SYSTEM_LINKING_PREFIX + id);
                    linking.setChecked(!disabledRemoteSystemAutoLinking.contains(remoteSystem));
                    linking.setTitle(title);
                    addInput(linking);
                    autoLinking.add(linking);
                    remoteSystemLinksEnabled.addDependentInput(linking);

                    final InputCheckbox autoCreateWorkItem = InputCheckbox.create(REMOTE_SYSTEM_AUTO_CREATE_WORK_ITEM_PREFIX + id);
                    RemoteSystemReviewTemplateRelation relation = relationByRemoteSystemId.get(id);
                    // No stored relation means auto-create starts unchecked.
                    final boolean autoCreateDefect = relation == null ? false : relation.getAutoCreateDefect().equals(Engine.CHAR_Y);
                    autoCreateWorkItem.setChecked(autoCreateDefect);
                    autoCreateWorkItem.setTitle(title);
                    addInput(autoCreateWorkItem);
                    autoCreateWorkItems.add(autoCreateWorkItem);
                    remoteSystemLinksEnabled.addDependentInput(autoCreateWorkItem);

                    final InputSelect<DropDownItem> defaultProjectInput = new InputSelect<DropDownItem>();
                    defaultProjectInput.setName(REMOTE_SYSTEM_DEFAULT_PROJECT_PREFIX + id);
                    defaultProjectInput.setTitle(title);
                    // The cast expects a JIRA system's JSON config to be a JiraConfigJson; with no
                    // config the select gets no project options.
                    final JiraConfigJson config = (JiraConfigJson) remoteSystem.getJsonConfig();
                    if (config != null) {
                        for( String project: config.getProjectList() ) {
                            defaultProjectInput.addItem( new DropDownItem(project, project) );
                        }
                    }
                    if (relation != null) {
                        final String defaultProject = relation.getDefaultProject();
                        // Preselects the default project stored in the relation.
                        defaultProjectInput.setDefaultValue(new DropDownItem(defaultProject, defaultProject));
                    }
                    addInput(defaultProjectInput);
                    defaultProjectsInputs.add(defaultProjectInput);
                    remoteSystemLinksEnabled.addDependentInput(defaultProjectInput);
                    // The order linking, auto-create, project matches the three header columns and
                    // the indices updateRemoteSystems reads.
                    remoteSystemLinksTable.addRow(Arrays.asList(linking, autoCreateWorkItem, defaultProjectInput));
                }
            }

            // Set after the loop; new templates start with remote links enabled.
            remoteSystemLinksEnabled.setChecked(template == null ? true : template.isRemoteSystemLinksEnabled());
            // Kept for the one-system-at-most check in validateInputs.
            remoteSystemAutoCreateWorkItemInputs = autoCreateWorkItems;
        }

        /**
         * Both settings default to on for a new template; a checked box means comments and defects
         * are allowed in that phase.
         */
        private List<InputCheckbox> initWorkflowSettingsInputs() {
            List<InputCheckbox> inputs = new ArrayList<InputCheckbox>();

            final InputCheckbox commentsDuringRework = InputCheckbox.create(WORKFLOW_SETTING_PREFIX + "disableDuringRework");
            commentsDuringRework.setEncodedHelpDoc("Restrict comments/defects creation during rework phase for all participants except review creator/author and admin");
            commentsDuringRework.setTitle("Enable comments/defects during Rework phase");
            boolean isCommentsDuringRework = template == null? true : template.isCommentsDuringReworkEnabled();
            commentsDuringRework.setChecked(isCommentsDuringRework);
            addInput(commentsDuringRework);
            inputs.add(commentsDuringRework);

            final InputCheckbox commentsAfterDeadline = InputCheckbox.create(WORKFLOW_SETTING_PREFIX + "disableAfterDeadline");
            commentsAfterDeadline.setEncodedHelpDoc("Restrict comments/defects creation after deadline for all participants except review creator/author and admin");
            commentsAfterDeadline.setTitle("Enable comments/defects after reviews deadline");
            boolean isCommentsAfterDeadline = template == null? true : template.isCommentsAfterDeadlineEnabled();
            commentsAfterDeadline.setChecked(isCommentsAfterDeadline);
            addInput(commentsAfterDeadline);
            inputs.add(commentsAfterDeadline);

            return inputs;
        }


        /**
         * Builds one checkbox per external link, up to 1000, checked unless the template lists the
         * link as disabled; a new template has all links checked.
         */
        private ArrayList<InputCheckbox> initialExternalLinkInputs() {
            List<ExternalLink> allExternalLinks = engine.externalLinksFind(1000 /*all*/,0);
            List<ExternalLink> disabledExternalLinks;
            if (template == null) {
                disabledExternalLinks = Collections.emptyList();
            }
            else {
                disabledExternalLinks = template.getDisabledExternalLinks();
            }

            ArrayList<InputCheckbox> inputs = new ArrayList<InputCheckbox>(allExternalLinks.size());
            for (ExternalLink externalLink : allExternalLinks) {
                InputCheckbox externalLinkInput = InputCheckbox.create(EXTERNAL_LINK_PREFIX + externalLink.getId());
                externalLinkInput.setChecked(!disabledExternalLinks.contains(externalLink));
                externalLinkInput.setTitle(externalLink.getTitle());
                addInput(externalLinkInput);
                inputs.add(externalLinkInput);
            }

            return inputs;
        }

        /**
         * Prints the name and description inputs, each preceded by its title, with a line break
         * between them.
         */
        void printGeneral(Controller controller, HtmlWriter out) throws IOException {


            // name
            out.print(nameInput.getTitle());
            nameInput.printFormElement(controller, out);
            out.print("<br>");
            // description
            out.print(descriptionInput.getTitle());
            descriptionInput.printFormElement(controller, out);
        }

        //Used in template that is not in use
        void updateTemplate() {
            // A form for a new template gets its template created first, so the update below has a
            // target.
            createTemplateIfNotExists();
            updateTemplate(template);
        }

        //Used in template that is already in use
        void updateTemplateInUsed() {
            // Disable the old
            TemplateUtils.disableTemplate(template);
            // Create a new one
            final ReviewTemplate baseTemplate = template;
            // The form now points at the copy, so any later use of this form in the request edits
            // the copy rather than the disabled original.
            template = createCurrentReviewTemplateCopy();
            // Point group templates and the default template at the new copy
            TemplateUtils.modifyGroupTemplatesAndDefaultTemplateDuringEdit(baseTemplate, template);
            // Persists the disabling and the repointing done through TemplateUtils.
            engine.saveAll();
        }

        /**
         * Creates a template with the submitted name and description, then applies every other
         * form value to it; updateTemplate also saves it.
         */
        ReviewTemplate createCurrentReviewTemplateCopy() {
            final ReviewTemplate newTemplate = engine.reviewTemplateCreate(nameInput.getValue(), descriptionInput.getValue());
            updateTemplate(newTemplate);
            return newTemplate;
        }

        /**
         * Copies every input into the given template and ends with engine.saveAll, so callers need
         * not save. Field selections are rebuilt from the current field list of each category and
         * the prefixed checkboxes; an unparsable role value becomes -1. The parameter shadows the
         * form's template field, so the copy path writes to a template other than the loaded one.
         */
        private void updateTemplate(final ReviewTemplate template) {
            template.setName( nameInput.getValue() );
            template.setDescription(descriptionInput.getValue() );
            template.setReviewRejectReason(reviewRejectReasonInput.isChecked());
            template.setReviewFieldDescriptions( pageParent.getSelectedFieldDescriptions(
                    engine.metaDataDescriptionsForCategory("AdminReviewFields", true), REVIEW_FIELD_PREFIX, reviewFieldFormInputs, -1) );
            template.setDefectFieldDescriptions( pageParent.getSelectedFieldDescriptions(
                    engine.metaDataDescriptionsForCategory("AdminDefectFields", true), DEFECT_FIELD_PREFIX, defectFieldFormInputs, -1) );

            if (Product.getFeatures().supportsParticipantCustomFields()) {
                template.setParticipantFieldDescriptions(pageParent.getSelectedFieldDescriptions(
                        engine.metaDataDescriptionsForCategory("AdminReviewParticipantFields", true), PARTICIPANT_FIELD_PREFIX, participantFieldFormInputs, -1));
            }

            if(Product.getFeatures().supportsChecklists()) {
                updateChecklists(template);
            }

            template.setRolesByExampleId(NumberUtils.parseInteger(roleInput.getValue(), -1));
            updateExternalLinks(template);
            template.setRemoteSystemLinksEnabled(remoteSystemLinksEnabled.isChecked());
            updateRemoteSystems(template);
            template.setCommentsDuringRework(workflowSettingsInput.get(0).isChecked());
            template.setCommentsAfterDeadline(workflowSettingsInput.get(1).isChecked());
            engine.saveAll();
        }

        // checks the inputs and whether the template is already in use
        private TemplateState validateInputs(Controller controller) {
            // validate roles
            int roleId = NumberUtils.parseInteger(roleInput.getValue(), -1);

            // The selected role id must load; an unparsable value is tried as -1. These checks run
            // before the in-use test, so IN_USED is only returned for valid input.
            if(engine.loadEngineObjectById(Role.class, roleId) == null) {
                controller.appendError(String.format("No role with id %s", roleId) );
                return TemplateState.VALIDATION_FAILED;
            }

            // at most one remote system may create work items automatically
            int enableAutoCreateDefectCount = 0;
            for (InputCheckbox input : remoteSystemAutoCreateWorkItemInputs) {
                if (input.isChecked()) {
                    enableAutoCreateDefectCount++;
                }
            }
            // Example: two systems checked gives a count of 2 and the save is refused; zero or one
            // passes.
            if (enableAutoCreateDefectCount > 1) {
                controller.appendError("Automatic creation of new work item can be chosen only for one remote system.");
                return TemplateState.VALIDATION_FAILED;
            }

            // A new template (null) is always EDITABLE; an existing one is IN_USED when its id is
            // among the engine's in-use template ids.
            if(template != null) {
                Set<Integer> usedTemplates = engine.getInUseReviewTemplates();
                if(usedTemplates.contains(template.getId())) {
                    return TemplateState.IN_USED;
                }
            }

            return TemplateState.EDITABLE;
        }

        /**
         * Creates only when the form holds no template and the hidden id is -1, or unparsable,
         * which falls back to -1; otherwise the loaded template is kept.
         */
        private void createTemplateIfNotExists() {
            if(template == null && NumberUtils.parseInteger(templateIdInput.getValue(), NEW_TEMPLATE_ID) == NEW_TEMPLATE_ID) {
                template = engine.reviewTemplateCreate( nameInput.getValue() , descriptionInput.getValue());
            }
        }

        /**
         * Rebuilds the template's disabled list from scratch: the id of every unchecked checkbox,
         * taken from its name after the externalLink prefix, maps back to a link loaded now.
         * Example: an unchecked externalLink7 adds link 7. Checked links are left out, which
         * leaves them enabled.
         */
        private void updateExternalLinks(ReviewTemplate template) {
            Map<Integer, ExternalLink> externalLinksById = new HashMap<Integer, ExternalLink>();
            List<ExternalLink> allExternalLinks = engine.externalLinksFind(1000 /*all*/,0);
            for (ExternalLink externalLink : allExternalLinks) {
                externalLinksById.put(externalLink.getId(), externalLink);
            }
            // A set, so each link is stored once.
            Set<ExternalLink> disabledExternalLinks = new HashSet<ExternalLink>();
            final int prefixLength = EXTERNAL_LINK_PREFIX.length();
            for (InputCheckbox input : externalLinkFormInputs) {
                if (!input.isChecked()) {
                    final String idString = input.getName().substring(prefixLength);
                    int id = NumberUtils.parseInteger(idString, -1);
                    disabledExternalLinks.add(externalLinksById.get(id));
                }
            }

            template.setDisabledExternalLinks(disabledExternalLinks.toArray(new ExternalLink[disabledExternalLinks.size()]));
        }

        /**
         * Walks the table rows, not all remote systems. For each row it records the system as
         * disabled when linking is unchecked, and writes the auto-create flag (Y or N) and the
         * chosen default project into the template-system relation. The disabled list is then
         * replaced with just the unchecked rows' systems.
         */
        private void updateRemoteSystems(ReviewTemplate template) {
            Map<Integer, RemoteSystem> remoteSystemsById = new HashMap<Integer, RemoteSystem>();
            List<RemoteSystem> allRemoteSystems = engine.remoteSystemsFind(1000 /*all*/, null, null, RemoteSystemType.WORKITEM.name());
            for (RemoteSystem remoteSystem : allRemoteSystems) {
                remoteSystemsById.put(remoteSystem.getId(), remoteSystem);
            }
            Set<RemoteSystem> disabledRemoteSystemsLinking = new HashSet<RemoteSystem>();

            //remote system links
            for (InputTable.Row row : remoteSystemLinksTable.getRows()) {
                final String rsIdStr = row.getInputs().get(0).getName().substring(REMOTE_SYSTEM_LINKING_PREFIX.length());
                final int rsId = NumberUtils.parseInteger(rsIdStr, -1);
                final InputCheckbox linking = (InputCheckbox) row.getInputs().get(0);
                if (!linking.isChecked()) {
                    disabledRemoteSystemsLinking.add(remoteSystemsById.get(rsId));
                }
                final InputCheckbox autoCreateWorkItem = (InputCheckbox) row.getInputs().get(1);
                final InputSelect defaultProject = (InputSelect) row.getInputs().get(2);

                // Called for every row, checked or not, so each offered system ends with a
                // relation holding the current settings.
                engine.remoteSystemReviewTemplateRelationCreateOrUpdate(
                        template.getId(),
                        rsId,
                        autoCreateWorkItem.isChecked() ? Engine.CHAR_Y : Engine.CHAR_N,
                        defaultProject.getValue());
            }
            template.setDisabledRemoteSystemsLinking(disabledRemoteSystemsLinking.toArray(new RemoteSystem[disabledRemoteSystemsLinking.size()]));
        }


        /**
         * Replaces the template's checklist links. All existing links are deleted, then one is
         * created for each checklist whose use box is checked, carrying its mandatory and default
         * flags. An unchecked checklist therefore ends with no link.
         */
        private void updateChecklists(ReviewTemplate template) {

            DataModelUtils.delete(engine.reviewTemplateChecklistsFind(false, template.getId()));

            for(Map.Entry<Checklist, TemplateChecklistsInput.ChecklistCheckboxes>entry : templateChecklistsInput.getChecklistMap().entrySet()) {
                TemplateChecklistsInput.ChecklistCheckboxes checklistCheckboxes = entry.getValue();
                if(checklistCheckboxes.getUseInTemplateCheckbox().isChecked()) {
                    engine.reviewTemplateChecklistCreate(template.getId(), entry.getKey().getId(), checklistCheckboxes.getMandatoryCheckbox().isChecked(), checklistCheckboxes.getDefaultCheckbox().isChecked());
                }
            }
        }


    }

    /**
     * Each token serves as token, title and tooltip of its tab; printTabContent matches the title
     * case-insensitively to tell the tabs apart.
     */
    private static String  ENABLED_REVIEWTEMPLATES_TOKEN = "Enabled Review Templates";
    private static String  DISABLED_REVIEWTEMPLATES_TOKEN = "Disabled Review Templates";
    /**
     * Set in doInit; both stay null when it returns early on a bad templateId.
     */
    private TemplateEditForm templateEditForm_enabled, templateEditForm_disabled;
    /**
     * Index of the tab that print selects; 0 is the enabled tab, the first one added.
     */
    private int activeTabIndex = 0;



    /**
     * One tab of the page. As a static nested class it keeps its own engine and controller, taken
     * from the controller passed in. forms[0] must be a TemplateEditForm, since the constructor
     * casts it.
     */
    private static class ReviewTemplatesFormTab extends SettingsFormTab {

        private Engine engine;
        private Controller controller;
        private TemplateEditForm templateEditForm;
        public ReviewTemplatesFormTab(final String token, final String title, final String tooltip, final Form[] forms, final Controller controller) {
            super(token, title, tooltip, forms, controller);
            this.engine = controller.getEngine();
            this.controller = controller;
            this.templateEditForm = (TemplateEditForm) forms[0];
        }

        private void printTutorial(HtmlWriter out) throws IOException {
            CommonHtml.printTutorialBoxStart(out, false);
            out.println("<p>This wizard allows you to configure templates that control the workflow rules and custom " +
                        "fields for reviews.  When only a single template is available (i.e., the default template), " +
                        "users will not be shown the template selection box when creating reviews.  Furthermore, when there " +
                        "is only one template, all changes to the Review and Defect Custom fields are immediately reflected " +
                        "in the template, without the need to edit the template.  New fields are automatically added to " +
                        "the template.</p>" +
                        "<p>Once an additional template has been created, users will need to choose the template each time " +
                        "the review is created.  It is important to specify descriptive names and appropriate " +
                        "descriptions, so users will not be confused what template to choose.  Also, with the addition of " +
                        "a user-specified template, the rules for custom fields also change.  In this case, new fields " +
                        "will not be added to any template without specific administrator action.</p>" +
                        "<p>Disabled templates will not be available for selection at review creation time, but they do " +
                        "count as a template when considering the custom field rules described above.</p>");
            CommonHtml.printTutorialBoxEnd(out);
        }

        /**
         * Renders the tab. When the edition lacks multiple workflows it prints an error note and
         * nothing else. Otherwise it prints the tutorial, then up to 1000 active templates on the
         * enabled tab or disabled ones on the other. On the enabled tab, the edit or new action
         * then adds the edit form.
         */
        @Override
        public void printTabContent(HtmlWriter out) throws IOException {
            out.println(Strings.indentHeaderHtml("Review Template Configuration"));
            if(!Product.getFeatures().supportsMultipleWorkflows()) {
                CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
                out.println("Template administration is not available in this edition of "+ Product.current.getProductName());
                CommonHtml.printNoteBarEnd(out);
                return ;
            }

            printTutorial(out);
            List<ReviewTemplate> templates = null;
            ReviewTemplateList templateList = new ReviewTemplateList(engine, controller.getUrlToSelf());
            if(ENABLED_REVIEWTEMPLATES_TOKEN.equalsIgnoreCase(getTitle())) {
                templates = engine.getReviewTemplatesList( Engine.ReviewTemplateActiveState.onlyActive, 1000);
                templateList.setEnabled(true);
            }
            else {
                templates = engine.getReviewTemplatesList(Engine.ReviewTemplateActiveState.onlyDisable, 1000);
                templateList.setEnabled(false);
            }

            templateList.setReviewTemplates(templates);
            templateList.emit(out);

            // templateId is parsed again here with the same rules as in doInit, only to choose the
            // title box heading; an invalid value appends an error and stops before the form is
            // printed.
            String templateParam = controller.getRequest().getParameter("templateId");
            ReviewTemplate template = null;
            if(templateParam != null) {
                int templateId = NumberUtils.parseInteger( templateParam, INVALID_TEMPLATE_ID);
                if(templateId == INVALID_TEMPLATE_ID) {
                    controller.appendError("Invalid template specified.  Please use the links provided.");
                    return ;
                }
                if(templateId != NEW_TEMPLATE_ID) {
                    template = engine.loadEngineObjectById(ReviewTemplate.class, templateId );
                    if(template == null) {
                        controller.appendError("No review template with id " + templateId);
                        return ;
                    }
                }
            }
            String actionParam = controller.getRequest().getParameter("action");
            // Only the enabled tab prints its form, so the disabled tab's form never appears on
            // the page.
            if(ENABLED_REVIEWTEMPLATES_TOKEN.equalsIgnoreCase(getTitle()) && ("edit".equals(actionParam) || "new".equals(actionParam))) {
                String title = template == null ? "New Template" : template.getName();
                CommonHtml.printTitleBoxStart(out, title);

                CommonHtml.printTitleBoxStartContent(out);
                // The remote system links table is passed in so that it prints as part of the long
                // form.
                templateEditForm.printAsLongForm(controller, out, true, false, 1, templateEditForm.remoteSystemLinksTable, "");
                CommonHtml.printTitleBoxEnd(out);

            }

        }
    }
}
