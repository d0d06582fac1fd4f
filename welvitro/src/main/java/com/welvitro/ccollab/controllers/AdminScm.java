/*
 * Admin wizard page for managing version control server configurations and per-system
 * configuration templates, shown as two tabs. doInit rebuilds every form and both tabs on each
 * call. It always adds the new-configuration form, then reads request parameters to find a
 * template or configuration to edit and adds the forms built for it. doAdminPageLoad acts on
 * whichever form was submitted (create, save template, save or test a configuration, save mapping
 * patterns) or on a delete request, and chooses the active tab. print passes that choice to the
 * tab control, whose SCMFormTab instances render tables and forms from the state handed to them by
 * setScmConfigTemplate.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.beans.NullAskUser;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.ScmConfigTemplate;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.scm.ServerScmRegistry;
import com.welvitro.ccollab.scm.ServerSideScmImplementation;
import com.welvitro.ccollab.scm.ServerSideScmImplementation.ClientConfigurationForm;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.JavascriptAction;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputRegex;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataTable;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmMatchingPatterns;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.owasp.esapi.ESAPI;

/**
 * Instance fields carry state from doInit through doAdminPageLoad to print within a request;
 * doInit reads the edit parameters only while editConfig and editConfigTemplate are both null.
 */
public class AdminScm extends AbstractAdminWizardPage {

	/** sent to this page in order to edit a configuration template */
	private static final String PARAM_EDIT_TEMPLATE_TOKEN = "editConfigTemplateToken";
	/** sent to this page in order to edit a configuration */
	public static final String PARAM_EDIT_CONFIG_ID = "editConfigId";
	/** sent to this page in order to delete a configuration */
	private static final String PARAM_DELETE_CONFIG_ID = "deleteConfigId";
	/** form tab label */
	public static final String HTML_TITLE_SCM_TEMPLATES = "Version Control Server Templates";
	/** form tab label */
	public static final String HTML_TITLE_EXISTING_CONFIGURATIONS = "Version Control Servers";
	/** html form tab contents */
	private static final String HTML_NO_CONFIGURATIONS_MESSAGE = "<b>No configurations</b>.  You haven't configured any version control servers yet." +
			"<br><br>You don't have to manually configure version control servers if you're using the " +
			Product.current.getProductName() +
			" client tools - they will be configured automatically when you upload files.";
	/** title for "edit" link */
	private static final String TITLE_EDIT_LINK = "Edit";
	/** tooltips for "edit" link */
	private static final String TOOLTIP_EDIT_TEMPLATE_LINK = "Edit this version control server template";
	/**
	 * Tooltip for the edit action in the configuration table, used both for the real link and for
	 * the alert shown when that row is already open.
	 */
	private static final String TOOLTIP_EDIT_LINK = "Edit this configuration";
	/** warning message */
	private static final String TEXT_ALREADY_EDITING_CONFIG_TEMPLATE = "You're already editing this version control server template.  See below.";
	/**
	 * Shown in an alert, instead of following a link, when a table row's configuration equals
	 * editConfig.
	 */
	private static final String TEXT_ALREADY_EDITING_CONFIG = "You're already editing this version control configuration.  See below.";
	/** html widget title */
	private static final String HTML_TITLE_EDITING_TEMPLATE = "Edit {0} Server Template";
	/**
	 * Strings.substitute fills {0} with the HTML-encoded configuration title and {1} with the
	 * encoded system name, so the name appears after the word Edit even though it is the second
	 * argument.
	 */
	private static final String HTML_TITLE_EDITING = "Edit {1} Configuration: {0}";
	/** title and tooltip for delete link */
	private static final String TITLE_DELETE_LINK = "Delete";
	/**
	 * Tooltip for the delete action; the click first goes through the confirm dialog built from
	 * TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG.
	 */
	private static final String TOOLTIP_DELETE_LINK = "Delete this configuration";
	/** javascript confirmation text */
	private static final String TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG = "Are you sure you want to delete this version control configuration?\n\nThis action cannot be undone.";
	/** info message when a config was deleted */
	private static final String HTML_CONFIG_WAS_DELETED = "Version control server configuration deleted.";
	/** html widget title */
	private static final String HTML_TITLE_SCM_MAPPING = "Client Configuration Mapping";
	/** descriptive text */
	private static final String HTML_HELP_SCM_MAPPING_PATTERNS = "<p class=\"description\" style=\"padding-left: 10px \">" +
			"These <a class=\"gridHyperlink\" " +
			"href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html#sum\" " +
			"target=_blank>Java-style</a> regular expressions map client-side {0} configurations (below) into this server-side {0} configuration.  " +
			"It is important to set up these regular expressions so that files uploaded by the various " +
			Product.current.getProductName() + " client tools are correctly associated with this server-side {0} configuration." +
			"</p>";
	/**
	 * MessageFormat pattern whose {0} becomes the system name; it is printed after the mapping
	 * form and before the mapping table.
	 */
	private static final String HTML_HELP_SCM_MAPPING_LIST = "<p class=\"description\" style=\"padding-left: 10px \">" +
			"<br>List of {0} configurations referenced by " +
			Product.current.getProductName() + " client tools, to be matched by the regular expressions above:</p>";
	/** descriptive text, a MessageFormat pattern */
	private static final String HTML_NO_SCM_MAPPINGS = "You have not yet used a client tool to upload files from {0}.  That''s OK!  Once you do, those configurations will appear here.";
	/** descriptive text */
	private static final String HTML_IS_MATCH = "<b>Matches</b>";
	/**
	 * Cell text for the Match column, which is a DataColumnHtml, so the bold and italic markup is
	 * rendered.
	 */
	private static final String HTML_IS_NOT_MATCH = "<i>Does not match</i>";
	/** form names */
	private static final String TOKEN_EDIT_SCM_FORM = "editScmSystem";
	/**
	 * The template edit form and the configuration edit form get different names from the same
	 * implementation factory.
	 */
	private static final String TOKEN_EDIT_SCM_TEMPLATE_FORM = "editScmSystemTemplate";
	/** form title */
	private static final String HTML_TITLE_NEW_CONFIGURATION_FORM = "Configure a new version control server";
	/** various messages */
	private static final String HTML_HELP_TEXT_NEW_CONFIGURATION_FORM =
			"Configuring a version control server here allows " + Product.current.getProductName() +
			" to integrate directly with the version control system, " +
			"allowing changelists to be uploaded through the web UI.  If your version control system is not" +
			" in this list, that's OK!  You'll want to use the typical approach of installing the " +
			Product.current.getProductName() +
			" client software to create your reviews instead.";
	/**
	 * Parameter name of the system drop-down in the new-configuration form.
	 */
	private static final String TOKEN_SCM_SYSTEM = "scm-system";
	private static final String TITLE_SCM_SYSTEM = "SCM System";
	/**
	 * Reported when the drop-down resolves to no item, either because the empty item was chosen or
	 * because the submitted token matches no entry.
	 */
	private static final String TEXT_INVALID_SCM_SYSTEM = "That is not a valid version control system token.  Please select from the drop-down list.";

	/**
	 * Replaced with a new TabControl on every doInit, so tabs from an earlier call are not kept.
	 */
	private TabControl scmTabControl;
	/**
	 * 0 selects the template tab and 1 the server tab, matching the order in which doInit adds
	 * them.
	 */
	private int activeTabIndex = 0;
	public NewConfigurationForm formNewConfig;
	public ClientConfigurationForm formEditConfigTemplate;
	public ClientConfigurationForm formEditConfig;
	public ConfigMappingForm configMappingForm;
	/**
	 * Once set, for example by doAdminPageLoad after a create, this value survives a repeated
	 * doInit because the request parameters are then not consulted.
	 */
	public ScmConfigTemplate editConfigTemplate;
	public ScmConfig editConfig;
	/**
	 * Server-side implementation for the object being edited; when both a template and a
	 * configuration are set, the configuration's implementation is assigned last and is kept.
	 */
	private ServerSideScmImplementation editImpl;

	/**
	 * The index applies to one render only: it is pushed into the tab control and then reset, so a
	 * later print starts on the template tab unless doAdminPageLoad sets it again.
	 */
	@Override
	protected void print(final Wizard wizard, HtmlWriter out) throws IOException, CollabException {

		// inject the active tab index into the tab control
		scmTabControl.setActiveTabIndex(activeTabIndex);
		// active tab index is only used once, then defaults back to 0
		activeTabIndex = 0;

		scmTabControl.emit(out);
	}

	protected boolean isIndent() {
		return true;
	}

	@Override
	public IconImage getIcon() {
		return null;
	}

	public boolean hasEmDash() {
		return true;
	}


	@Override
	public String getPageTitle() {
		return " Version Control";
	}

	@Override
	public String getHelpContextToken() {
		// Help context token for this page.
		return "admin-version-control";
	}

	/**
	 * Called again by doAdminPageLoad after a configuration is created, so every call clears the
	 * forms and builds new tabs instead of adding to the old ones.
	 */
	@Override
	public void doInit() {
		super.doInit();
		scmTabControl = new TabControl("Scm");

		// Clearing first stops repeated calls from registering the same forms twice.
		getForms().clear();
		// create as many forms as appear on this page
		formNewConfig = new NewConfigurationForm();
		addForm( formNewConfig );

		if( this.editConfigTemplate == null && this.editConfig == null ) {
			// figure out what we're currently editing from the request
			IScmSystem scmSystem = ScmUtils.getScmSystemFromToken(getRequest().getParameter(PARAM_EDIT_TEMPLATE_TOKEN));
			if( scmSystem != null ) {
				editConfigTemplate = ScmConfigTemplate.loadInstance(scmSystem, getEngine());
			}
		}
		// An absent or non-numeric editConfigId is parsed as 0 before the lookup.
		if( this.editConfigTemplate == null && this.editConfig == null ) {
			// no template set based on the request parameters, attempt to set the config instead
			editConfig = engine.loadEngineObjectById(ScmConfig.class, NumberUtils.parseInteger(getRequest().getParameter(PARAM_EDIT_CONFIG_ID), 0));
		}

		// if the user is editing a configuration template, we'll want to show this form
		if( editConfigTemplate != null ) {
			editImpl = ServerScmRegistry.getServerScmImplementation(editConfigTemplate.getScmSystem());
			// The implementation builds a form pre-filled from the template; the hidden token
			// added next sends the template back on submit, so the following request's doInit
			// loads it again.
			formEditConfigTemplate = editImpl.createClientConfigurationForm(TOKEN_EDIT_SCM_TEMPLATE_FORM, editConfigTemplate);
			formEditConfigTemplate.addInput(new InputHidden(PARAM_EDIT_TEMPLATE_TOKEN, editConfigTemplate.getScmSystem().getToken()));
			addForm( formEditConfigTemplate );
		}

		// if the user is editing a server configuration, we'll want to show this form
		if( editConfig != null ) {
			editImpl = ServerScmRegistry.getServerScmImplementation(editConfig.getScmSystem());
			// Same pattern for a configuration, except that the id goes back in a hidden field
			// through addHiddenFieldForEditingObject.
			formEditConfig = editImpl.createClientConfigurationForm(TOKEN_EDIT_SCM_FORM, editConfig);
			addHiddenFieldForEditingObject(formEditConfig);
			addForm( formEditConfig );

			// Also, we'll want the config-mapping-form, and the list
			configMappingForm = new ConfigMappingForm();
			addHiddenFieldForEditingObject(configMappingForm);
			addForm( configMappingForm );
		}

		// construct the config template tab itself
		SCMFormTab templateTab = new SCMFormTab(HTML_TITLE_SCM_TEMPLATES, HTML_TITLE_SCM_TEMPLATES, HTML_TITLE_SCM_TEMPLATES, new Form[]{formEditConfigTemplate}, this);
		templateTab.setScmConfigTemplate(editConfigTemplate, formEditConfigTemplate, editConfig, formEditConfig, configMappingForm, formNewConfig);
		// Added first, so this is tab index 0.
		scmTabControl.addTab(templateTab);

		// construct the config tab itself
		SCMFormTab serverTab = new SCMFormTab(HTML_TITLE_EXISTING_CONFIGURATIONS, HTML_TITLE_EXISTING_CONFIGURATIONS, HTML_TITLE_EXISTING_CONFIGURATIONS, new Form[]{formNewConfig, formEditConfig}, this);
		serverTab.setScmConfigTemplate(editConfigTemplate, formEditConfigTemplate, editConfig, formEditConfig, configMappingForm, formNewConfig);
		// Added second, so this is tab index 1.
		scmTabControl.addTab(serverTab);
	}

	/**
	 * Requires editConfig to be non-null; the hidden id lets the next request's doInit reload the
	 * same configuration.
	 */
	private void addHiddenFieldForEditingObject(Form form) {
		form.addInput(new InputHidden(PARAM_EDIT_CONFIG_ID, editConfig.getId().toString()));
	}

	/**
	 * The else-if chain runs at most one action per request, in the order shown, and each branch
	 * sets the tab to show afterwards.
	 */
	@Override
	public Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabException {

		// default to the template tab
		this.activeTabIndex = 0;
		// formNewConfig is always set by doInit, so this opens the server tab whenever a
		// configuration edit form exists.
		if (formNewConfig != null && formEditConfig != null) {
			activeTabIndex = 1;
		}

		if (fillFormSuccessful && formNewConfig != null && formNewConfig.wasSubmitted()) {
			// Runs only when fillFormSuccessful is true, and the new config is saved inside
			// createScmConfig so it has an id for the hidden fields.
			ScmConfig config = formNewConfig.createScmConfig();

			// re-initialize the page to edit the new configuration
			editConfig = config;
			// Re-initializing with editConfig already set makes doInit keep it and build its edit
			// and mapping forms, so the new configuration opens for editing at once.
			doInit();
			activeTabIndex = 1;
		} else if (fillFormSuccessful && formEditConfigTemplate != null && formEditConfigTemplate.wasSubmitted()) {
			//Copy the fields into the configuration object
			editImpl.copyClientConfigurationFieldsIntoScmConfig(formEditConfigTemplate, editConfigTemplate);
			editConfigTemplate.save(true);

			// active tab is the template list
			activeTabIndex = 0;
		} else if (fillFormSuccessful && formEditConfig != null && formEditConfig.wasSubmitted()) {
			// The connection test runs on a copy and only adds an error or a message; the copy and
			// save below run whatever the test result.
			if (formEditConfig.isTestConnection()) {
				String whyFailed = getWhyScmConfigurationFailed(getCurrentUser(), editImpl, editConfig, formEditConfig);
				if (whyFailed != null)
					formEditConfig.registerValidationError(this, null, whyFailed);
				else
					appendMessage("Connected Successfully");
			}

			//Copy the fields into the configuration object
			editImpl.copyClientConfigurationFieldsIntoScmConfig(formEditConfig, editConfig);
			// Saving goes through saveAndRecalculate so mappings and the in-memory editConfig
			// match the new values.
			saveAndRecalculate();
			// active tab stays with editing the connection parameters
			activeTabIndex = 1;
		} else if (fillFormSuccessful && configMappingForm != null && configMappingForm.wasSubmitted()) {
			// Patterns are compiled from the submitted regex inputs; inputs for unlabeled
			// parameters give null patterns.
			editConfig.setScmMatchingPatterns(configMappingForm.getMappingPatterns());
			saveAndRecalculate();
			// active tab stays with editing the connection parameters
			activeTabIndex = 1;
		} else if (getScmConfigToDelete() != null) {
			getScmConfigToDelete().delete();
			appendMessage(HTML_CONFIG_WAS_DELETED);
			// active tab is the server list

			activeTabIndex = 1;
		}

		return null;
	}

	/**
	 * Save must come before the recalculation so the new patterns are the ones used; editConfig is
	 * then reloaded by id so it reflects the recalculated state.
	 */
	private void saveAndRecalculate() {
		editConfig.save(true);
		ScmConfig.recalculateScmConfigMappings(getEngine());
		editConfig = engine.loadEngineObjectById(ScmConfig.class, editConfig.getId());
	}

	/**
	 * Returns null when the connection works, otherwise a message for the user; the submitted
	 * values are applied to a copy made by createDisconnectedCopy, not to defaultValues itself.
	 */
	private static String getWhyScmConfigurationFailed(User user, ServerSideScmImplementation impl, ScmConfig defaultValues, ClientConfigurationForm newValues) {
		final ScmConfig copy = (ScmConfig) DataModelUtils.createDisconnectedCopy(defaultValues);

		// fill out the fields from the input values
		impl.copyClientConfigurationFieldsIntoScmConfig(newValues, copy);

		// try to create a client-side scm connection
		try {
			// requireScm builds the client connection from options derived from the copy, with a
			// null user prompt and progress monitor; logStatus then talks to the server.
			IScmClientConfiguration scmClient = ScmUtils.requireScm(copy.getScmSystem(), impl.createScmOptions(copy), NullAskUser.INSTANCE, new NullProgressMonitor());
			scmClient.logStatus(new NullProgressMonitor());
			return null;
		} catch (ScmConfigurationException e) {
			log.error("Error trying to validate version control server configuration", e);
			return "Version control server configuration error: " + e.getMessage();
		} catch (ScmCommunicationException e) {
			log.error("Error trying to validate version control server configuration", e);
			return "Version control server communication error: " + e.getMessage();
		}
	}

	/**
	 * Loads a fresh object on every call, so doAdminPageLoad's null check and its delete each do
	 * their own lookup.
	 */
	private ScmConfig getScmConfigToDelete() {
		 return engine.loadEngineObjectById(ScmConfig.class, NumberUtils.parseInteger(getRequest().getParameter(PARAM_DELETE_CONFIG_ID), 0));
	}

	/**
	 * Inner class because createScmConfig uses the page's engine.
	 */
	private class NewConfigurationForm extends Form {
		InputSelect<ScmSystemDropDownItem> inputScmSystem;

		public NewConfigurationForm() {
			setName("createScmConfig");
			setHasRevert(false);
			setSubmitTitle("Create");
			inputScmSystem = new InputSelect<ScmSystemDropDownItem>();
			inputScmSystem.setName( TOKEN_SCM_SYSTEM );
			inputScmSystem.setTitle( TITLE_SCM_SYSTEM );
			List<IScmSystem> scmSystems = new ArrayList<IScmSystem>(ServerScmRegistry.getScmSystemsWithServerScmImplementations());
			// sort them by name
			Collections.sort(scmSystems, ScmUtils.COMPARATOR_BY_NAME);
			// The empty item lets the select start with nothing chosen, which validate then
			// rejects.
			inputScmSystem.setIncludeNullItem(true);
			for (IScmSystem scmSystem : scmSystems) {
				if (!NoneSystem.INSTANCE.equals(scmSystem)) { // null item already present ('' will pass)
					inputScmSystem.addItem(new ScmSystemDropDownItem(scmSystem));
				}
			}

			addInput( inputScmSystem );
		}

		/**
		 * A null value item covers both the empty choice and a token that matches no added item.
		 */
		public void validate(FormContainer container) {
			super.validate(container);

			// check for valid tokens
			if( inputScmSystem.getValueItem() == null ) {
				registerValidationError(container, inputScmSystem, TEXT_INVALID_SCM_SYSTEM);
			}
		}

		/** @return a newly created, blank scm configuration according to user input */
		public ScmConfig createScmConfig() {
			// Called only when fillFormSuccessful is true and this form was submitted.
			IScmSystem scmSystem = inputScmSystem.getValueItem().getScmSystem();
			ScmConfig config = getEngine().scmConfigCreate( scmSystem );
			// For a system named X the title becomes "Untitled X Configuration", which the user
			// can rename in the edit form.
			config.setTitle("Untitled " + scmSystem.getName() + " Configuration");

			// we really want to get an ID assigned here, so saving the config
			config.save( true );
			return config;
		}
	}

	/**
	 * The item key is the system token and the label its name, so a submitted token resolves back
	 * to this item and its system.
	 */
	private static class ScmSystemDropDownItem extends DropDownItem implements IDropDownItem {
		/** the scm system represented by this item */
		final IScmSystem scmSystem;

		public ScmSystemDropDownItem( IScmSystem scmSystem ) {
			super(scmSystem.getToken(), scmSystem.getName());
			this.scmSystem = scmSystem;
		}

		/** @return the scm system represented by this item */
		public IScmSystem getScmSystem() {
			return scmSystem;
		}
	}

	/**
	 * Static nested class that renders either tab, choosing by its title; it gets editing state
	 * only through setScmConfigTemplate, not from the page's fields.
	 */
	private static class SCMFormTab extends SettingsFormTab {
		private ScmConfigTemplate editConfigTemplate;
		private ClientConfigurationForm formEditConfigTemplate;
		private ScmConfig editConfig;
		private ClientConfigurationForm formEditConfig;
		private ConfigMappingForm configMappingForm;
		private NewConfigurationForm formNewConfig;
		private Engine engine;

		/**
		 * The engine is kept for building tables while printing.
		 */
		public SCMFormTab(String token, String title, String tooltip, Form[] forms, Controller controller) {
			super(token, title, tooltip, forms, controller);

			// we may need the engine to operate sometimes, so hang on to it
			engine = controller.getEngine();
		}

		/**
		 * Must be called before printTabContent; the server tab prints formNewConfig without a
		 * null check.
		 */
		public void setScmConfigTemplate(ScmConfigTemplate editConfigTemplate, ClientConfigurationForm formEditConfigTemplate, ScmConfig editConfig, ClientConfigurationForm formEditConfig, ConfigMappingForm configMappingForm, NewConfigurationForm formNewConfig) {
			this.editConfigTemplate = editConfigTemplate;
			this.formEditConfigTemplate = formEditConfigTemplate;
			this.editConfig = editConfig;
			this.formEditConfig = formEditConfig;
			this.configMappingForm = configMappingForm;
			this.formNewConfig = formNewConfig;
		}

		/**
		 * Matched entries sort first because the booleans are passed in reverse order: matched A
		 * against unmatched B compares false with true, which is negative, so A comes first; ties
		 * sort by provider, then connection parameters.
		 */
		private final Comparator<Scm> COMPARATOR_SCM_BY_MATCH_STATUS = new Comparator<Scm>() {
			public int compare(Scm first, Scm second) {
				return new CompareToBuilder()
						.append(second.isAssociatedWith(editConfig), first.isAssociatedWith(editConfig))
						.append(first.getProvider(), second.getProvider())
						.append(first.getConnectionParams(), second.getConnectionParams())
						.toComparison();
			}
		};

		/**
		 * Requires editConfig to be non-null; lists every Scm of the edited configuration's
		 * system, matched or not.
		 */
		private DataTable getScmMappingTable() {
			List<Scm> scms = engine.scmFind( editConfig.getScmSystem() );
			Collections.sort(scms, COMPARATOR_SCM_BY_MATCH_STATUS);
			IScmConnectionParameterLabels configLabels = editConfig.getScmSystem().getClientConfigurationLabels();

			DataTable result = new DataTable();
			result.addColumn(new DataColumnHtml("Match"));
			// A column is added only for each label that exists, and the row cells below use the
			// same null checks, so every row has as many cells as there are columns.
			if( configLabels.getLabelA() != null ) result.addColumn(new DataColumnFormatted(configLabels.getLabelA()));
			if( configLabels.getLabelB() != null ) result.addColumn(new DataColumnFormatted(configLabels.getLabelB()));
			if( configLabels.getLabelC() != null ) result.addColumn(new DataColumnFormatted(configLabels.getLabelC()));
			if( configLabels.getLabelD() != null ) result.addColumn(new DataColumnFormatted(configLabels.getLabelD()));
			if( configLabels.getLabelE() != null ) result.addColumn(new DataColumnFormatted(configLabels.getLabelE()));

			for (Scm scm : scms) {
				// Capacity 6 is the match cell plus up to five connection parameters.
				List<Object> rowData = new ArrayList<Object>(6);

				rowData.add(scm.isAssociatedWith(editConfig) ? HTML_IS_MATCH : HTML_IS_NOT_MATCH);

				IScmConnectionParameters configData = scm.getConnectionParams();
				if( configLabels.getLabelA() != null ) rowData.add(configData.getConfigA());
				if( configLabels.getLabelB() != null ) rowData.add(configData.getConfigB());
				if( configLabels.getLabelC() != null ) rowData.add(configData.getConfigC());
				if( configLabels.getLabelD() != null ) rowData.add(configData.getConfigD());
				if( configLabels.getLabelE() != null ) rowData.add(configData.getConfigE());

				result.addRow(rowData.toArray());
			}

			return result;
		}

		/**
		 * Builds a link back to this page: the current state variables are merged into overrides,
		 * with overrides winning on a shared key. For state {a=1, b=2} and overrides {b=9} the
		 * link carries a=1 and b=9 in HashMap order; the passed map is changed.
		 */
		private final String getUrlToSelf( Map<String, String> overrides) {
			if( overrides == null ) {
				overrides = new HashMap<String, String>();
			}

			// copy all key/value pairs from current state, preferring mentions in "overrides"
			for( Map.Entry<String, String> pair : getController().getPageState().getStateVariables().entrySet() ) {
				String key = pair.getKey();
				if( !overrides.containsKey(key) ) {
					overrides.put(key, pair.getValue());
				}
			}

			StringBuilder url = new StringBuilder(30);
			boolean needsSeparator = false;
			url.append("go?");
			for( Map.Entry<String, String> pair : overrides.entrySet() ) {
				// A null or empty value is dropped, so an override of "" leaves that key out of
				// the link.
				if( StringUtils.isEmpty(pair.getValue()) ) {
					continue;
				}

				if( needsSeparator ) {
					url.append('&');
				}

				url.append(pair.getKey());
				url.append('=');
				// Only values are URL-encoded; keys are appended as they are.
				url.append(HtmlWriter.urlEncode(pair.getValue()));
				needsSeparator = true;
			}
			return url.toString();
		}

		/**
		 * Every configuration gets a row with edit and delete actions, followed by its title and
		 * system name.
		 */
		private DataTable getExistingConfigTable() {
			// build the list
			List<ScmConfig> configs = engine.scmConfigsFind(null,null);

			DataTable result = new DataTable();
			result.addColumn(new DataColumnAction());
			result.addColumn(new DataColumn("Title"));
			result.addColumn(new DataColumn("Type"));
			for (ScmConfig config : configs) {
				// link to delete this
				Map<String, String> params = new HashMap<String, String>();
				params.put(PARAM_DELETE_CONFIG_ID, config.getId().toString());
				String url = getUrlToSelf(params);
				// The prompt is escaped for a single-quoted JavaScript string; a false answer from
				// confirm cancels the link.
				String js = "return confirm( '" + ESAPI.encoder().encodeForJavaScript(TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG) + "');";
				IAction deleteMeAction = new ActionBase(TITLE_DELETE_LINK, url, TOOLTIP_DELETE_LINK, js);

				// link to edit this
				IAction editMeAction;
				// The row already being edited gets an alert instead of a link, since the edit
				// form is already shown below.
				if (config.equals( editConfig ) ) {
					// already editing this one... instead just show a popup saying so
					js = "alert( '" + ESAPI.encoder().encodeForJavaScript(TEXT_ALREADY_EDITING_CONFIG) + "' );return false;";
					editMeAction = new JavascriptAction(TITLE_EDIT_LINK, TOOLTIP_EDIT_LINK, js);
				} else {
					// link to edit this one
					params = new HashMap<String, String>();
					params.put(PARAM_EDIT_CONFIG_ID, config.getId().toString());
					url = getUrlToSelf(params);
					editMeAction = new ActionBase(TITLE_EDIT_LINK, url, TOOLTIP_EDIT_LINK);
				}

				// The action array fills the DataColumnAction column added first.
				result.addRow(new IAction[]{ editMeAction, deleteMeAction }, config.getTitle(), config.getScmSystem().getName());
			}
			return result;
		}

		/**
		 * Built from the same sorted list of systems as the new-configuration drop-down, with
		 * NoneSystem also left out.
		 */
		private DataTable getTemplateTable() {
			// build the list
			List<IScmSystem> scmSystems = new ArrayList<IScmSystem>(ServerScmRegistry.getScmSystemsWithServerScmImplementations());
			// sort them by name
			Collections.sort(scmSystems, ScmUtils.COMPARATOR_BY_NAME);

			DataTable result = new DataTable();
			result.addColumn(new DataColumnAction());
			result.addColumn(new DataColumn("SCM System"));
			for (IScmSystem scmSystem : scmSystems) {
				if (NoneSystem.INSTANCE.equals(scmSystem)) continue;

				// link to edit this
				IAction editMeAction;
				// Only the system whose template is being edited gets the alert instead of a link.
				if (editConfigTemplate != null && scmSystem.equals(editConfigTemplate.getScmSystem()))
				{
					// already editing this one... instead just show a popup saying so
					String js = "alert( '" + ESAPI.encoder().encodeForJavaScript(TEXT_ALREADY_EDITING_CONFIG_TEMPLATE) + "' );return false;";
					editMeAction = new JavascriptAction(TITLE_EDIT_LINK, TOOLTIP_EDIT_TEMPLATE_LINK, js);
				} else {
					// link to edit this one
					Map<String, String> params = new HashMap<String, String>();
					params.put(PARAM_EDIT_TEMPLATE_TOKEN, scmSystem.getToken());
					String url = getUrlToSelf(params);
					editMeAction = new ActionBase(TITLE_EDIT_LINK, url, TOOLTIP_EDIT_TEMPLATE_LINK);
				}

				result.addRow(new IAction[]{ editMeAction }, scmSystem.getName());
			}
			return result;
		}

		/**
		 * The branch is chosen by a case-insensitive match of the tab title against the two title
		 * constants; any other title prints nothing.
		 */
		public void printTabContent(HtmlWriter out) throws IOException {
			AbstractTextDecorator DECORATOR = CollabReusable.getDefaultTextDecorator();
			if( HTML_TITLE_SCM_TEMPLATES.equalsIgnoreCase(getTitle())){
				out.println(Strings.indentHeaderHtml(HTML_TITLE_SCM_TEMPLATES));

				// print the list first
				getTemplateTable().print(out, engine, DECORATOR);

				if( editConfigTemplate != null ) {
					// The system name is HTML-encoded before being put into the heading pattern.
					out.println(Strings.indentHeaderHtml(Strings.substitute(HTML_TITLE_EDITING_TEMPLATE, new String[]{ ESAPI.encoder().encodeForHTML( editConfigTemplate.getScmSystem().getName() )})));
					formEditConfigTemplate.printAsLongForm( getController(), out );
				}

			} else if( HTML_TITLE_EXISTING_CONFIGURATIONS.equalsIgnoreCase(getTitle())){
				//Print existing scm configurations table
				out.println(Strings.indentHeaderHtml(HTML_TITLE_EXISTING_CONFIGURATIONS));
				DataTable configs = getExistingConfigTable();
				// With no configurations, a tutorial box is printed instead of an empty table.
				if( configs.getRows().isEmpty() ) {
					CommonHtml.printTutorialBoxStart(out, false);
					out.println(HTML_NO_CONFIGURATIONS_MESSAGE);
					CommonHtml.printTutorialBoxEnd(out);
				} else {
					configs.print(out, engine, DECORATOR);
				}

				//Print form to edit the currently selected configuration
				if( editConfig != null ) {
					// Title and system name are both HTML-encoded before substitution.
					out.println(Strings.indentHeaderHtml(Strings.substitute(HTML_TITLE_EDITING, new String[]{ ESAPI.encoder().encodeForHTML(this.editConfig.getTitle()), ESAPI.encoder().encodeForHTML(editConfig.getScmSystem().getName())} )));
					formEditConfig.printAsLongForm(getController(), out);

					// The table is built before the mapping form is printed but is output after
					// the help text that introduces it.
					DataTable scmMapping = getScmMappingTable();
					out.println(Strings.indentHeaderHtml(HTML_TITLE_SCM_MAPPING));
					out.println(MessageFormat.format(HTML_HELP_SCM_MAPPING_PATTERNS, editConfig.getScmSystem().getName()));
					configMappingForm.printAsLongForm( getController(), out);
					out.println(MessageFormat.format(HTML_HELP_SCM_MAPPING_LIST, editConfig.getScmSystem().getName()));
					if( scmMapping.getRows().isEmpty() ) {
						CommonHtml.printTutorialBoxStart(out, false);
						// MessageFormat treats a doubled apostrophe in HTML_NO_SCM_MAPPINGS as one
						// apostrophe in the output.
						out.println(MessageFormat.format(HTML_NO_SCM_MAPPINGS, editConfig.getScmSystem().getName()));
						CommonHtml.printTutorialBoxEnd(out);
					} else {
						scmMapping.print(out, engine, DECORATOR);
					}
				}

				//Print form to create a new scm configuration
				out.println(Strings.indentHeaderHtml(HTML_TITLE_NEW_CONFIGURATION_FORM));
				// The new-configuration form is printed at the end of the server tab in every
				// case, whether or not a configuration is being edited.
				out.println("<p class=\"description\" style=\"padding-left: 10px \" >" + HTML_HELP_TEXT_NEW_CONFIGURATION_FORM + "</p>");
				formNewConfig.printAsLongForm(getController(), out);
			}

		}
	}

	/**
	 * Used by the static getWhyScmConfigurationFailed to record connection-test failures.
	 */
	private static final Log log = LogFactory.getLog(AdminScm.class);

	/**
	 * Inner class whose constructor reads the page's editConfig; it adds one regex input for each
	 * non-blank parameter label, and the inputs for the other parameters stay null.
	 */
	private class ConfigMappingForm extends Form {
		private InputRegex inputRegexA;
		private InputRegex inputRegexB;
		private InputRegex inputRegexC;
		private InputRegex inputRegexD;
		private InputRegex inputRegexE;

		public ConfigMappingForm() {
			setName("scmMapping");

			IScmConnectionParameterLabels configLabels = editConfig.getScmSystem().getClientConfigurationLabels();
			IScmMatchingPatterns defaultPatterns = editConfig.getScmMatchingPatterns();

			if( StringUtils.isNotBlank(configLabels.getLabelA())) inputRegexA = createInput("A", configLabels.getLabelA(), defaultPatterns.getPatternA());
			if( StringUtils.isNotBlank(configLabels.getLabelB())) inputRegexB = createInput("B", configLabels.getLabelB(), defaultPatterns.getPatternB());
			if( StringUtils.isNotBlank(configLabels.getLabelC())) inputRegexC = createInput("C", configLabels.getLabelC(), defaultPatterns.getPatternC());
			if( StringUtils.isNotBlank(configLabels.getLabelD())) inputRegexD = createInput("D", configLabels.getLabelD(), defaultPatterns.getPatternD());
			if( StringUtils.isNotBlank(configLabels.getLabelE())) inputRegexE = createInput("E", configLabels.getLabelE(), defaultPatterns.getPatternE());
		}

		/**
		 * Inputs are named scmMatcherRegexA through scmMatcherRegexE; the default is the stored
		 * pattern's text, or empty when no pattern is stored.
		 */
		private InputRegex createInput( String nameSuffix, String configLabel, java.util.regex.Pattern defaultPattern ) {
			InputRegex input = new InputRegex();
			input.setName( "scmMatcherRegex" + nameSuffix );
			input.setTitle( configLabel + " Pattern" );
			input.setDefaultValue( defaultPattern == null ? "" : defaultPattern.toString() );
			addInput(input);
			return input;
		}

		/**
		 * Each of the five slots is null when its input was not created and otherwise is compiled
		 * from the submitted text, in the same A to E order as the constructor.
		 */
		public IScmMatchingPatterns getMappingPatterns() {
			return new ScmMatchingPatterns(
					inputRegexA == null ? null : java.util.regex.Pattern.compile( inputRegexA.getValue() ),
					inputRegexB == null ? null : java.util.regex.Pattern.compile( inputRegexB.getValue() ),
					inputRegexC == null ? null : java.util.regex.Pattern.compile( inputRegexC.getValue() ),
					inputRegexD == null ? null : java.util.regex.Pattern.compile( inputRegexD.getValue() ),
					inputRegexE == null ? null : java.util.regex.Pattern.compile( inputRegexE.getValue() )
					);
		}
	}
}
