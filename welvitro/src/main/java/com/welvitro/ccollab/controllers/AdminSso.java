/*
 * Runs the admin page for single sign-on settings: creating a Crowd or SAML configuration, editing
 * its fields, testing a Crowd connection, choosing the active configuration, deleting one and
 * switching SSO on or off. doInit rebuilds every form from SystemGlobals and the request's edit
 * parameter. doAdminPageLoad then handles whichever form was submitted, writes the configuration
 * as JSON into SystemGlobals, and processes a delete parameter. print emits a one-tab TabControl
 * whose SsoFormTab renders the status form, the creation form, a table of stored configurations
 * and the edit form. The ssoConfig field carries the configuration being edited from one doInit to
 * the next, and systemGlobals must be assigned before any inner form is constructed because their
 * constructors read it.
 */
package com.welvitro.ccollab.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.sso.CrowdConfig;
import com.welvitro.ccollab.datamodel.sso.SsoConfig;
import com.welvitro.ccollab.datamodel.sso.SsoToken;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.sso.SsoService;
import com.welvitro.ccollab.sso.SsoSystemUtils;
import com.welvitro.ccollab.sso.crowd.CrowdServiceImpl;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.JavascriptAction;
import com.welvitro.html.beans.IBeanFormConnector;
import com.welvitro.html.beans.ValidateBeanHtmlUtils;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class AdminSso extends AbstractAdminWizardPage {
    /**
     * Serializes the edited SsoConfig into the JSON strings that SystemGlobals stores for each
     * token.
     */
    private final ObjectMapper mapper = JsonUtils.createObjectMapper();

    private final static Log log = LogFactory.getLog(AdminSso.class);
    /**
     * Request parameter holding the token name to edit; edit links set it, and the edit form posts
     * it back in a hidden input so the same configuration is reloaded on submit.
     */
    private final static String PARAM_EDIT_SSO_TOKEN = "ssoToken";

    private final static String TOKEN_NEW_CONFIGURATION = "newConfiguration";
    private final static String TEXT_INVALID_SSO = "That is not a valid SSO token. Please select one from the drop-down list.";
    private static final String SSO = "SSO";

    private NewConfigurationForm formNewConfig;
    /**
     * Configuration currently being created or edited; doInit overwrites it only when an edit
     * parameter is present, so a configuration created in doAdminPageLoad survives the following
     * doInit.
     */
    private SsoConfig ssoConfig;
    private SsoConfigurationForm formEditConfigSso;

    private TabControl ssoTabControl;
    private SystemGlobals systemGlobals;
    private SsoStatusForm formSsoStatus;

    /**
     * Creation form whose drop-down offers only token types that do not yet have a stored
     * configuration.
     */
    private class NewConfigurationForm extends Form {
        InputSelect<SsoDropDownItem> inputRemoteSystem;

        public NewConfigurationForm() {
            super(TOKEN_NEW_CONFIGURATION);
            setHasRevert(false);
            setSubmitTitle("Create");

            inputRemoteSystem = new InputSelect<SsoDropDownItem>();
            inputRemoteSystem.setName(SSO);
            inputRemoteSystem.setTitle("SSO configuration type");

            for (SsoToken ssoToken : SsoToken.values()) {
                // CROWD is listed only while no Crowd JSON is stored and SAML only while no SAML
                // JSON is stored; any other token is always listed. For example, with Crowd stored
                // and SAML empty, CROWD is left out and SAML is offered.
                if ((ssoToken != SsoToken.CROWD || StringUtils.isEmpty(systemGlobals.getSsoCrowdConfig())) &&
                    (ssoToken != SsoToken.SAML || StringUtils.isEmpty(systemGlobals.getSsoSamlConfig()))) {
                    inputRemoteSystem.addItem(new SsoDropDownItem(ssoToken));
                }
            }
            addInput(inputRemoteSystem);
        }

        @Override
        public void validate(FormContainer container) {
            super.validate(container);

            // A null value item means the submitted value matched none of the listed tokens, for
            // instance one whose configuration was stored after the page was rendered.
            if (null == inputRemoteSystem.getValueItem()) {
                registerValidationError(
                        container,
                        inputRemoteSystem,
                        TEXT_INVALID_SSO);
            }
        }

        /**
         * Call this only after validate has passed, since a null value item would throw here. The
         * returned config is not stored yet; doAdminPageLoad keeps it in ssoConfig so that doInit
         * shows an edit form for it.
         */
        public SsoConfig createSsoConfig() {
            SsoToken token = inputRemoteSystem.getValueItem().getSsoToken();
            return SsoSystemUtils.getJsonConfig(getEngine(), token);
        }

    }

    private static final String TOKEN_SSO_CONFIGURATION = "ssoConfiguration";

    private static final String HTML_BUTTON_TEST_CONNECTION = "Test Connection";

    private static final String HTML_BUTTON_MAKE_ACTIVE = "Make Active";

    /**
     * Edit form for one configuration; doInit adds one input per bean property, and the
     * constructor adds only the hidden token and the extra buttons.
     */
    private class SsoConfigurationForm extends Form {
        private final SsoConfig ssoConfig;

        private SsoService ssoService;

        private final InputHidden inputId;

        private final InputButton inputTestConnection;
        private final InputButton inputMakeActive;

        private SsoConfigurationForm(SsoConfig ssoConfig) {
            super(TOKEN_SSO_CONFIGURATION);
            this.ssoConfig = ssoConfig;

            // Carries the token through the submit so getSsoToEdit reloads this configuration and
            // the form's inputs match the submitted fields.
            inputId = new InputHidden(PARAM_EDIT_SSO_TOKEN, ssoConfig.getToken().name());
            addInput(inputId);

            inputTestConnection = new InputButton();
            inputTestConnection.setName("testConnection");
            inputTestConnection.setTitle(HTML_BUTTON_TEST_CONNECTION);

            // Only CROWD gets an ssoService and a Test Connection button, and testConnection is
            // reached only through that button.
            if (ssoConfig.getToken() == SsoToken.CROWD) {
                ssoService = new CrowdServiceImpl(getEngine());
                addSubmit(inputTestConnection);
            }

            inputMakeActive = new InputButton();
            inputMakeActive.setName("makeActive");
            inputMakeActive.setTitle(HTML_BUTTON_MAKE_ACTIVE);
            // Make Active is offered only while this token is not already the active one; the
            // names are compared ignoring case.
            if (!ssoConfig.getToken().name().equalsIgnoreCase(systemGlobals.getSsoActiveToken())) {
                addSubmit(inputMakeActive);
            }
        }

        private List<String> testConnection() {
            return ssoService.testConnection(ssoConfig);
        }

        /**
         * Prints every added submit button (Test Connection, Make Active) and then the default
         * submit button.
         */
        @Override
        public void printFormSubmit(FormContainer container, HtmlWriter out, boolean enabled, boolean needSubmitId) throws IOException {
            for (InputButton button : getSubmits()) {
                button.printFormElement(container, out);
            }
            super.printFormDefaultSubmit(out, enabled, needSubmitId);
        }
    }

    private static final String TOKEN_SSO_STATUS = "ssoStatus";

    private class SsoStatusForm extends Form {
        private InputBoolean enableSso;

        public SsoStatusForm() {
            super(TOKEN_SSO_STATUS);
            setHasRevert(false);
            setSubmitTitle("Save");
            // Posts "0" or "1"; the default reflects the current enabled flag, so the form shows
            // the stored state.
            enableSso = new InputBoolean("0", "No", "1", "Yes");
            enableSso.setName("enable-sso");
            enableSso.setTitle("Enable Single Sign-On");
            enableSso.setEncodedHelpDoc("Enables single sign-on authentication using the currently active SSO configuration.");
            enableSso.setDefaultValue(systemGlobals.isSSOEnabled());
            addInput(enableSso);
        }
    }

    /**
     * Drop-down item keyed by the token name and labelled with its title, keeping the token itself
     * so createSsoConfig needs no lookup by name.
     */
    private static class SsoDropDownItem extends DropDownItem implements IDropDownItem {
        final SsoToken ssoToken;

        public SsoDropDownItem(SsoToken ssoToken) {
            super(ssoToken.name(), ssoToken.getTitle());
            this.ssoToken = ssoToken;
        }

        public SsoToken getSsoToken() {
            return ssoToken;
        }
    }

    //~==============================================================================================
    //~ Methods
    //~==============================================================================================

    public void copySsoConfigurationFieldsIntoSso(SsoConfigurationForm form) {
        // Copies the validated edit-form values into ssoConfig and stores its JSON in the
        // SystemGlobals slot for its token; saveAll is not called here. Conversion and JSON
        // failures become IllegalStateException, while any other exception is only logged, leaving
        // whatever had been copied so far.
        Validate.notNull(form);
        Validate.notNull(ssoConfig);

        try {
            ValidateBeanHtmlUtils.setBeanFromForm(form, ssoConfig);

            switch (ssoConfig.getToken()) {

            case CROWD:
                // If the password field still holds the hidden mask, the user did not change it,
                // so the stored Crowd password replaces the mask before serializing. When no Crowd
                // config is stored, the copied value is kept.
                if (form.isInputValueContainsHiddenMask("app-password")) {
                    CrowdConfig existingCrowdConfig = new CrowdServiceImpl(getEngine()).getCrowdConfig();
                    if (existingCrowdConfig != null) {
                        ((CrowdConfig) ssoConfig).setAppPassword(existingCrowdConfig.getAppPassword());
                    }
                }
                systemGlobals.setSsoCrowdConfig(mapper.writeValueAsString(ssoConfig));
                break;

            case SAML:
                systemGlobals.setSsoSamlConfig(mapper.writeValueAsString(ssoConfig));
                break;

            default:
                break;
            }

            // The first configuration saved while none is active becomes the active one.
            if (StringUtils.isEmpty(systemGlobals.getSsoActiveToken())) {
                systemGlobals.setSsoActiveToken(ssoConfig.getToken().name());
            }

        } catch (ValidateBeanConversionException e) {
            throw new IllegalStateException("Form was not validated: " + e.getMessage(), e);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Something wrong with JSON convertion: " + e.getMessage(), e);
        } catch (Exception e) {
            log.error(e);
        }
    }

    private static final String PARAM_DELETE_SSO_TOKEN = "deleteSsoToken";

    private SsoToken getSsoToDelete() {

        // A null result from the lookup means no deletion was requested; doAdminPageLoad checks
        // for that.
        String token = getRequest().getParameter(PARAM_DELETE_SSO_TOKEN);
        return SsoToken.getByName(token);
    }

    private SsoToken getSsoToEdit() {

        String token = getRequest().getParameter(PARAM_EDIT_SSO_TOKEN);
        return SsoToken.getByName(token);
    }

    private static final String HTML_SSO_WAS_DELETED = "SSO configuration deleted.";

    /**
     * Handles the creation, edit and status forms in that order when form filling succeeded.
     * Deletion is checked afterwards whether or not filling succeeded. It always returns null.
     */
    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful)
            throws CollabAdminChangeException {

        if (fillFormSuccessful) {
            try {
                if ((formNewConfig != null) && formNewConfig.wasSubmitted()) {
                    // doInit rebuilds all forms so that the edit form for the new configuration
                    // appears; nothing is written to SystemGlobals until that edit form is
                    // submitted.
                    ssoConfig = formNewConfig.createSsoConfig();
                    doInit();
                }

                if (formEditConfigSso != null && formEditConfigSso.wasSubmitted()) {
                    // The fields are copied before the buttons are checked, so Test Connection
                    // tests the values just entered and Make Active activates them, and both
                    // buttons also store those values.
                    copySsoConfigurationFieldsIntoSso(formEditConfigSso);

                    if (HTML_BUTTON_TEST_CONNECTION.equals(formEditConfigSso.getSubmittedButton())) {
                        List<String> errors = formEditConfigSso.testConnection();
                        // The connection test must report an empty list on success rather than
                        // null; a null list fails here and ends up in the generic error below.
                        Preconditions.checkNotNull(errors);

                        if (errors.isEmpty()) {
                            appendMessage("Connection to " + this.ssoConfig.getToken().getTitle() + " server was successful!");
                        } else {
                            for (String err : errors) {
                                appendError(err);
                            }
                        }
                    } else if (HTML_BUTTON_MAKE_ACTIVE.equals(formEditConfigSso.getSubmittedButton())) {
                        systemGlobals.setSsoActiveToken(this.ssoConfig.getToken().name());
                    }
                }

                if (formSsoStatus != null && formSsoStatus.wasSubmitted()) {
                    // A missing boolean value counts as false, so the form can always switch SSO
                    // off.
                    boolean enableSso = formSsoStatus.enableSso.getValueBoolean() != null ? formSsoStatus.enableSso.getValueBoolean() : false;
                    // Enabling is refused when no token has stored JSON; switching off is always
                    // saved.
                    if (enableSso && !hasSsoConfigurations()) {
                        appendError("Cannot enable single sign-on authentication because there is no valid SSO configuration.");
                    } else {
                        systemGlobals.setEnableSSO(enableSso);
                        // The only saveAll call on this page, reached only from the status form.
                        getEngine().saveAll();
                    }
                }

            } catch (Throwable t) {
                log.error(t, t);
                appendError("Something went wrong");
            }
        }

        SsoToken ssoTokenToDelete = getSsoToDelete();
        if (ssoTokenToDelete != null) {

            // The active configuration cannot be deleted while SSO is enabled; with SSO disabled,
            // even the active one can be deleted.
            if (systemGlobals.isSSOEnabled() && ssoTokenToDelete.name().equalsIgnoreCase(systemGlobals.getSsoActiveToken())) {
                appendError("Cannot delete SSO configuration as it is currently in use.");
            } else {
                switch (ssoTokenToDelete) {
                case CROWD:
                    systemGlobals.setSsoCrowdConfig(null);
                    break;
                case SAML:
                    systemGlobals.setSsoSamlConfig(null);
                    break;
                default:
                    break;
                }
                // Another stored configuration becomes active, then the forms are rebuilt so the
                // creation drop-down offers the deleted token again.
                refreshActiveConfiguration();
                doInit();

                appendMessage(HTML_SSO_WAS_DELETED);
            }
        }

        return null;
    }

    /**
     * Tab that renders all of the page's forms plus the table of stored configurations.
     */
    private class SsoFormTab extends SettingsFormTab {

        private Engine engine;

        private SsoToken ssoToken;

        private SsoConfigurationForm formEditConfigSso;

        private NewConfigurationForm formNewConfig;

        private SsoStatusForm formSsoStatus;

        public SsoFormTab(String token, String title, String tooltip, Form[] forms, Controller controller) {
            super(token, title, tooltip, forms, controller);
            // Stored for the table's print call in printTabContent.
            engine = controller.getEngine();
        }

        /**
         * Must be called before printTabContent, which uses the status and creation forms
         * unconditionally and the edit form whenever ssoToken is non-null.
         */
        public void setSsoSettings(SsoToken ssoToken, SsoConfigurationForm formEditConfigSso, NewConfigurationForm formNewConfig, SsoStatusForm formSsoStatus) {
            this.ssoToken = ssoToken;
            this.formEditConfigSso = formEditConfigSso;
            this.formNewConfig = formNewConfig;
            this.formSsoStatus = formSsoStatus;
        }

        private static final String TEXT_ALREADY_EDITING_CONFIG_REMOTE_SYSTEM = "You are already editing this SSO configuration. See below.";

        private static final String TITLE_EDIT_LINK = "Edit";
        private static final String TOOLTIP_EDIT_SSO_LINK = "Edit this SSO configuration";

        private static final String TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG = "Are you sure you want to delete this SSO configuration?\n\nThis action cannot be undone.";

        private static final String TITLE_DELETE_LINK = "Delete";
        private static final String TOOLTIP_DELETE_LINK = "Delete this configuration";

        /**
         * Builds one row per token with stored JSON, each row having an edit action and a delete
         * action, with the active one marked.
         */
        private DataTable getSsoTable() {

            DataTable result = new DataTable();

            result.addColumn(new DataColumnAction());
            result.addColumn(new DataColumn("Configuration"));

            for (SsoToken ssoTokenTemp : SsoToken.values()) {
                String ssoConfigTemp = SsoSystemUtils.getSsoConfigByToken(getEngine(), ssoTokenTemp);

                if (!StringUtils.isEmpty(ssoConfigTemp)) {

                    IAction editMeAction;
                    // The edit link for the configuration already open only shows an alert and
                    // returns false, so the page is not reloaded.
                    if (ssoTokenTemp == ssoToken) {
                        String js = "alert( '" + ESAPI.encoder().encodeForJavaScript(TEXT_ALREADY_EDITING_CONFIG_REMOTE_SYSTEM) + "' );return false;";
                        editMeAction = new JavascriptAction(TITLE_EDIT_LINK, TOOLTIP_EDIT_SSO_LINK, js);
                    } else {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(PARAM_EDIT_SSO_TOKEN, ssoTokenTemp.name());
                        String url = getController().getUrlToSelf(params);
                        editMeAction = new ActionBase(TITLE_EDIT_LINK, url, TOOLTIP_EDIT_SSO_LINK);
                    }

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(PARAM_DELETE_SSO_TOKEN, ssoTokenTemp.name());
                    String url = getController().getUrlToSelf(params);
                    // Returning the confirm result cancels the delete link when the user declines.
                    String js = "return confirm( '" + ESAPI.encoder().encodeForJavaScript(TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG) + "');";
                    IAction deleteMeAction = new ActionBase(TITLE_DELETE_LINK, url, TOOLTIP_DELETE_LINK, js);

                    // The active token is matched ignoring case, as elsewhere on this page.
                    String title = ssoTokenTemp.getTitle() + (ssoTokenTemp.name().equalsIgnoreCase(systemGlobals.getSsoActiveToken()) ? " (Active)" : "");
                    result.addRow(new IAction[] { editMeAction, deleteMeAction }, title);
                }
            }
            return result;
        }

        private static final String HTML_TITLE_SSO_STATUS_FORM = "Single Sign-On (SSO) Status";
        private static final String HTML_TITLE_SSO_TAB = "Single Sign-On Options";
        private static final String HTML_TITLE_SSO = "SSO Configurations:";
        private static final String HTML_TITLE_EDITING_SSO = "Edit \"{0}\"";
        private static final String TITLE_NEW_CONFIGURATION = "New SSO Configuration";
        private static final String CONFIGURE_REMOTE_SYSTEMS_TUTORIAL = "<p>These are your existing SSO configurations. You may use this screen to make changes.</p>";

        @Override
        public void printTabContent(HtmlWriter out) throws IOException {

            out.println(Strings.indentHeaderHtml(HTML_TITLE_SSO_STATUS_FORM));
            formSsoStatus.printAsLongForm(getController(), out);

            // The creation section appears only while at least one token type has no stored
            // configuration.
            if (!formNewConfig.inputRemoteSystem.getItems().isEmpty()) {
                CommonHtml.printTutorialBoxStart(out, false);
                out.println("<p>" + CONFIGURE_REMOTE_SYSTEMS_TUTORIAL + "</p>");
                CommonHtml.printTutorialBoxEnd(out);
                out.println(Strings.indentHeaderHtml(TITLE_NEW_CONFIGURATION));
                formNewConfig.printAsLongForm(getController(), out);
            }

            DataTable ssoTable = getSsoTable();
            if (!ssoTable.getRows().isEmpty()) {
                out.println(Strings.indentHeaderHtml(HTML_TITLE_SSO));

                ssoTable.print(out, engine, CollabReusable.getDefaultTextDecorator());
            }

            // The edit section appears only when doInit had a configuration to edit; the title is
            // HTML-encoded before substitution.
            if (ssoToken != null) {
                out.println(Strings.indentHeaderHtml(Strings.substitute(HTML_TITLE_EDITING_SSO, new String[] {
                    ESAPI.encoder().encodeForHTML(ssoToken.getTitle()) })));

                formEditConfigSso.printAsLongForm(getController(), out);
            }

        }

    }

    /**
     * True as soon as any token has non-empty stored JSON; it decides whether SSO may be enabled.
     */
    private boolean hasSsoConfigurations() {
        for (SsoToken ssoTokenTemp : SsoToken.values()) {
            String ssoConfigTemp = SsoSystemUtils.getSsoConfigByToken(getEngine(), ssoTokenTemp);

            if (!StringUtils.isEmpty(ssoConfigTemp)) {
                return true;
            }
        }
        return false;
    }

    private void refreshActiveConfiguration() {
        // Clearing first leaves the active token null when no configuration remains; otherwise the
        // first token in enum order with stored JSON becomes active.
        systemGlobals.setSsoActiveToken(null);
        for (SsoToken ssoTokenTemp : SsoToken.values()) {
            String ssoConfigTemp = SsoSystemUtils.getSsoConfigByToken(getEngine(), ssoTokenTemp);

            if (!StringUtils.isEmpty(ssoConfigTemp)) {
                systemGlobals.setSsoActiveToken(ssoTokenTemp.name());
                return;
            }
        }
    }

    /**
     * Returns a sorted copy of the bean properties, so the edit inputs appear in the same order on
     * every request.
     */
    private List<ValidateBeanProperty<SsoConfig>> getConfigurationProperties(Class clazz) {
        List<ValidateBeanProperty<SsoConfig>> properties = new ArrayList(ValidateBeanUtils.getValidateBeanProperties(clazz));
        Collections.sort(properties);
        return properties;
    }

    @Override
    public void doInit() {
        // Every call discards the previous forms and builds new ones; systemGlobals is set first
        // because the form constructors read it.
        super.doInit();

        systemGlobals = getEngine().getSystemGlobals();
        ssoTabControl = new TabControl(SSO);

        getForms().clear();

        // status form
        formSsoStatus = new SsoStatusForm();
        addForm(formSsoStatus);

        formNewConfig = new NewConfigurationForm();
        addForm(formNewConfig);

        // An edit parameter replaces ssoConfig with the stored JSON for that token; without one,
        // the earlier value, such as a newly created config, is kept.
        SsoToken ssoTokenEdit = getSsoToEdit();
        if (ssoTokenEdit != null) {
            ssoConfig = SsoSystemUtils.getJsonConfig(getEngine(), ssoTokenEdit);
        }
        if (ssoConfig != null) {
            formEditConfigSso = new SsoConfigurationForm(ssoConfig);

            for (ValidateBeanProperty<SsoConfig> property : getConfigurationProperties(ssoConfig.getClass())) {
                // Only documented properties with server affinity get an input; the others stay
                // untouched in the bean when the form is copied back.
                if (property.isUndocumented() || !property.hasAffinity(ValidateBean.ClientAffinity.Client.SERVER)) {
                    continue; // skip undocumented and non-server properties
                }

                IBeanFormConnector connector = ValidateBeanHtmlUtils.getBeanFormConnector(property);
                // Each input starts with the property's current value from ssoConfig.
                IFormInput input = connector.createFormInput(property, ssoConfig != null ? ValidateBeanUtils.get(property, ssoConfig) : null);
                formEditConfigSso.addInput(input);
            }

            addForm(formEditConfigSso);
        }

        // The same constant serves as the tab's token, title and tooltip. Only the creation form
        // is passed here; the other forms reach the tab through setSsoSettings.
        SsoFormTab ssoFormTab = new SsoFormTab(SsoFormTab.HTML_TITLE_SSO_TAB, SsoFormTab.HTML_TITLE_SSO_TAB, SsoFormTab.HTML_TITLE_SSO_TAB, new Form[] { formNewConfig }, this);
        ssoFormTab.setSsoSettings(ssoConfig != null ? ssoConfig.getToken() : null, formEditConfigSso, formNewConfig, formSsoStatus);

        ssoTabControl.addTab(ssoFormTab);
    }

    //~==============================================================================================
    //~ Overridden Methods
    //~==============================================================================================

    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException
    {
        // There is only one tab, so index 0 is always the one shown.
        ssoTabControl.setActiveTabIndex(0);
        ssoTabControl.emit(out);
    }

    @Override
    public String getHelpContextToken() {
        return "sso_integration";
    }

    @Override
    public String getPageTitle() {
        return " Single Sign-On";
    }

    @Override
    protected boolean isIndent() {
        return true;
    }

    @Override
    public boolean hasEmDash() {
        return true;
    }

}
