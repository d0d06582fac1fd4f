/*
 * Admin wizard page for editing sets of review roles: each role's title, description, defect
 * privileges, finish and phase-change flags, editing rights, signature requirement and participant
 * counts. doInit loads the roles, from the request's template or as four empty slots for a new
 * set, and builds one form with a column of inputs per role; the field arrays are indexed by the
 * same position k as the roles list. On a submitted form, doAdminPageLoad reads the hidden
 * "action" input and sends control to doCreate or doEdit, and each runs validateForm before saving
 * anything. print then shows the table of role sets, when several are supported, and the rowed
 * form unless a save has just finished.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.commons.ArrayUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Wizard, presented to the administrator, which modifies the configuration for how different roles
 * are configured in the system.
 */
public class AdminCustomizeRoles extends AbstractAdminWizardPage {
	private static final Log log = LogFactory.getLog(AdminCustomizeRoles.class);

	/**
	 * Name of the role set being edited; stays null in "new" mode, where it is used as the form's
	 * default title and sent back as an empty hidden "template" value.
	 */
	private String rolesName;
	/**
	 * True only when the request's "action" parameter is exactly "new"; recomputed on every doInit
	 * call.
	 */
	private boolean isCreateNew;
	/**
	 * Set by doCreate or doEdit after a successful save; print then hides the form, except when
	 * only one role set is supported.
	 */
	private boolean formComplete = false;

	/**
	 * Roles in column order; a null entry is an unsaved slot of a new set, and doCreate replaces
	 * each slot with the created role.
	 */
	private List<Role> roles;
	/**
	 * Rebuilt by every doInit call and holds every per-role input plus the hidden action and
	 * template values.
	 */
	private Form formRoleDetails;
	/**
	 * Exists only when the product supports multiple role sets; doCreate saves nothing and doEdit
	 * renames nothing while it is null.
	 */
	private InputText configurationTitle;

	/**
	 * Each of these arrays has one entry per role, so index k always refers to roles.get(k) and
	 * ROLE_SYSTEM_NAMES[k].
	 */
	private InputText roleTitle[];
	private InputTextArea roleDescription[];
	private InputSelect<Role.DefectPrivilege> roleCanFixOwnDefect[];
	private InputSelect<Role.DefectPrivilege> roleCanFixOtherDefect[];
	private InputBoolean roleCanFinishReview[];
	private InputBoolean rolePhaseWaitsFor[];
	private InputBoolean roleForcedToReadAllComments[];
	private InputBoolean roleAllowedToModifyReview[];
	private InputBoolean roleAllowedToModifyChecklist[];
	private InputBoolean roleAllowedToModifyParticipants[];
	private InputBoolean roleElectronicSignature[];
	private InputInteger roleMinRequired[];
	private InputInteger roleMaxRequired[];
	private InputInteger roleMinNumberRequiredToFinish[];

	@Override
    public boolean hasEmDash() {
   		return true;
    }
    
    @Override
    public String getPageTitle()
    {
		return " Roles";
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
    public String getHelpContextToken() {
    	return "admin-roles";
    }

	/**
	 * Returns the reason the page is unavailable, checking in order feature support, the
	 * demonstration server and then the user's permission to edit roles; null means the page is
	 * enabled.
	 */
	@Override
	public String getWhyNotEnabled(User currentUser) {
		if (!isFeatureSupported())
			return getPageTitle() + " is not supported in " + Product.getFeatures().getName();
		if (Product.getFeatures() instanceof FeatureSetDemoServer) {
			return "You cannot run server settings on this demonstration server.  " +
					"If you'd like to customize the server, you can download a free " +
					"trial right now from <a href=\"" + Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
		}
		
		else if(!currentUser.canEditRoles())
		{
			return "You are not allowed to access the Roles screens.";
		}
		return null;
	}
	
	/**
	 * Reuses getWhyNotEnabled first, so any reason it gives is returned unchanged before the
	 * checks specific to making changes.
	 */
	@Override
	public String getWhyCanNotChange() {
		
		User currentUser = getCurrentUser();
		
		String whyNotEnabled = getWhyNotEnabled(currentUser);
		if (StringUtils.isNotBlank(whyNotEnabled))
			return whyNotEnabled;
		
		if (!currentUser.isSystemAdministrator() && Product.getFeatures() instanceof FeatureSetDemoServer) {
			return "You cannot change server settings on this demonstration server.  " +
					"If you'd like to customize the server, you can download a free " +
					"trial right now from <a href=\"" + Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
		}
		
		if(!currentUser.canEditRoles())
		{
			return "You are not allowed to change the  Roles settings.";
		}
		
		return null;
	}
	
	/**
	 * Loads the roles once and then rebuilds the form and every input array on each call, so
	 * doAdminPageLoad and print must run after it.
	 */
	@Override
	public void doInit() {
		super.doInit();

		isCreateNew = "new".equals(getRequest().getParameter("action"));

		// The guard keeps roles that were already loaded, including those doCreate put in place of
		// the null slots, instead of reloading them.
		if (roles == null) {
			if (isCreateNew) {
				// Four empty slots, one per entry of ROLE_SYSTEM_NAMES, so index k lines up with
				// the system name used by doCreate and print.
				roles = Lists.newArrayList((Role) null, null, null, null);
			}
			else {
				rolesName = getRequest().getParameter("template");
				// Without a "template" parameter the engine's standard role set is edited.
				if (StringUtils.isBlank(rolesName))
					rolesName = getEngine().roleStandardTemplateName();
				roles = getEngine().rolesFind(rolesName, false);
			}
		}
		
		log.debug("doInit:");
	
		// A new form is made on each call, so the inputs added below are the only ones it holds.
		formRoleDetails = new Form();
		formRoleDetails.setName("customRoles");
		formRoleDetails.setSubmitTitle("Save");
		formRoleDetails.setEncodedSubTitle("Configure role-based workflow in detail using the form below.<br>" +
				"To disable a role: Use a blank title.");
		addForm(formRoleDetails);
		
		// The title input comes first, which is why print counts it as a row outside the per-role
		// columns.
		if (getSupportsMultipleRoleSets()) {
			configurationTitle = new InputText();
			configurationTitle.setName("configurationTitle");
			configurationTitle.setTitle("Configuration Title");
			configurationTitle.setDefaultValue(rolesName==null?"New Template":rolesName);
			configurationTitle.setMinLength(2);
			configurationTitle.setMaxLength(32);
			configurationTitle.setEncodedHelpDoc("Descriptive name of this set of roles.");
			formRoleDetails.addInput(configurationTitle);
		}
		
		/*
		 * Create an input variable for each role in the system
		 */
		int numRoles = roles.size();
		roleTitle = new InputText[numRoles];
		roleDescription = new InputTextArea[numRoles];
		roleCanFixOwnDefect = new InputSelect[numRoles];
		roleCanFixOtherDefect = new InputSelect[numRoles];
		roleCanFinishReview = new InputBoolean[numRoles];
		rolePhaseWaitsFor = new InputBoolean[numRoles];
		roleForcedToReadAllComments = new InputBoolean[numRoles];
		roleAllowedToModifyReview = new InputBoolean[numRoles];
		roleAllowedToModifyChecklist = new InputBoolean[numRoles];
		roleAllowedToModifyParticipants = new InputBoolean[numRoles];
		roleElectronicSignature = new InputBoolean[numRoles];
		roleMinRequired = new InputInteger[numRoles];
		roleMaxRequired = new InputInteger[numRoles];
		roleMinNumberRequiredToFinish = new InputInteger[numRoles];

		for (int k = 0; k < numRoles; k++) {
			Role role = roles.get(k);
			// Saved roles name their inputs by role id and empty slots by position, e.g. role id
			// 17 gives "title17" and slot 2 of a new set gives "title2", so submitted values map
			// back to the same role.
			String roleId = role == null ? Integer.toString(k) : role.getId().toString();
			roleTitle[k] = new InputText();
			roleTitle[k].setName("title" + roleId);
			roleTitle[k].setTitle("Title");
			roleTitle[k].setDefaultValue(role == null ? "" : role.getDisplayName());
			roleTitle[k].setMaxLength(32);
			roleTitle[k].setEncodedHelpDoc("Title that will be displayed everywhere else.<br>" +
					"<b>A blank title disables the role.</b>");
			configureTextInput(roleTitle[k]);
			formRoleDetails.addInput(roleTitle[k]);

			roleDescription[k] = new InputTextArea();
			roleDescription[k].setName("desc" + roleId);
			roleDescription[k].setTitle("Role Description");
			roleDescription[k].setDefaultValue(role == null ? "" : role.getDescription());
			// attributes of a disabled role are shown read-only
			roleDescription[k].setReadOnly(role==null?false:!role.isEnabled());
			roleDescription[k].setMaxLength(255);
			roleDescription[k].setNumRows(5);
			roleDescription[k].setEncodedHelpDoc("Description that will be shown in on-line help documentation.");
			configureTextInput(roleDescription[k]);
			formRoleDetails.addInput(roleDescription[k]);

			roleCanFixOwnDefect[k] = new InputSelect<Role.DefectPrivilege>();
			roleCanFixOwnDefect[k].setName("canMarkOwnDefectFixed" + roleId);
			roleCanFixOwnDefect[k].setTitle("Can change own defects");
			roleCanFixOwnDefect[k].addItems(Role.DefectPrivilege.values());
			String htmlHelpDoc = "Should this role be allowed to verify fixed, edit, or delete defects <b>they created</b>?<br>" +
					"Regardless of this setting, administrators can always fix, edit, and delete defects.";
			roleCanFixOwnDefect[k].setEncodedHelpDoc(htmlHelpDoc);
			roleCanFixOwnDefect[k].setDefaultValue(role == null ?
					Role.DefectPrivilege.DELETE :
					role.getOwnDefectPrivileges());
			roleCanFixOwnDefect[k].setReadOnly(role==null?false:!role.isEnabled());
			roleCanFixOwnDefect[k].setHorizontalPadding(false);
			formRoleDetails.addInput(roleCanFixOwnDefect[k]);

			roleCanFixOtherDefect[k] = new InputSelect<Role.DefectPrivilege>();
			roleCanFixOtherDefect[k].setName("canMarkOtherDefectFixed" + roleId);
			roleCanFixOtherDefect[k].setTitle("Can change other users' defects");
			roleCanFixOtherDefect[k].addItems(Role.DefectPrivilege.values());
			htmlHelpDoc = "Should this role be allowed to verify fixed, edit, or delete defects <b>created by other users</b>?<br>" +
					"Regardless of this setting, administrators can always fix, edit, and delete defects.";
			roleCanFixOtherDefect[k].setEncodedHelpDoc(htmlHelpDoc);
			roleCanFixOtherDefect[k].setDefaultValue(role == null ?
					Role.DefectPrivilege.DELETE :
					role.getOtherDefectPrivileges());
			roleCanFixOtherDefect[k].setReadOnly(role==null?false:!role.isEnabled());
			roleCanFixOtherDefect[k].setHorizontalPadding(false);
			formRoleDetails.addInput(roleCanFixOtherDefect[k]);

			roleCanFinishReview[k] = new InputBoolean("No", "Yes");
			roleCanFinishReview[k].setName("roleCanFinishReview" + roleId);
			roleCanFinishReview[k].setTitle("Marks reviews \"finished\"");
			roleCanFinishReview[k].setEncodedHelpDoc("Should this role be required to indicate when " +
					"the review is \"finished\"?<br>" +
					"Participants who have marked a review \"finished\" show up to other participants with \"Approved\" " +
					"in the State column of the Participants section on the row corresponding to their name.<br>" +
					"This should be enabled for roles who have an obligation to do something in the review, e.g. open defects or make comments.");
			roleCanFinishReview[k].setDefaultValue(role==null?false:role.isAllowedToFinishReviews());
			roleCanFinishReview[k].setReadOnly(role==null?false:!role.isEnabled());
			formRoleDetails.addInput(roleCanFinishReview[k]);

			rolePhaseWaitsFor[k] = new InputBoolean("No", "Yes");
			rolePhaseWaitsFor[k].setName("rolePhaseWaitsFor" + roleId);
			rolePhaseWaitsFor[k].setTitle("Phase-change waits for \"finished\"");
			rolePhaseWaitsFor[k].setEncodedHelpDoc("Should a review be \"complete\" only when this participant " +
					"has marked the review \"finished?\"<br>" +
					"This determines which roles have the control to say \"this review is finished,\" " +
					"either because there are no defects or because enough defects have been found to continue the " +
					"review only when the author has addressed the defects." +
					"<br><br>" +
					"<b>At least one role must have this ability.</b>  " +
					"Otherwise reviews could never advance from the \"Inspect\" phase to the \"Fix Defects\" or " +
					"\"Finished\" phases." +
					"<br><br>" +
					"If this is enabled, the `<code>" + ESAPI.encoder().encodeForHTML(roleCanFinishReview[k].getTitle()) +
					"</code>` option must also be enabled."
			);
			rolePhaseWaitsFor[k].setDefaultValue(role==null?false:role.isRequiredToFinishReviews());
			rolePhaseWaitsFor[k].setReadOnly(role==null?false:!role.isEnabled());
			formRoleDetails.addInput(rolePhaseWaitsFor[k]);
			
			roleForcedToReadAllComments[k] = new InputBoolean("No", "Yes");
			roleForcedToReadAllComments[k].setName("roleForcedToReadAllComments" + roleId);
			roleForcedToReadAllComments[k].setTitle("Required to read all comments");
			roleForcedToReadAllComments[k].setEncodedHelpDoc("Are users in this role required to read all comments?<br>" +
					"Typically, participants collaborate and discuss potential issues, so they are required to read " +
					"each other's comments.  However, some workflows have each participant work independently." +
					"  If this option is set to \"Yes\", participants in this role will be " +
					"required to mark comments read before finishing.");
			// For a new set only slot 1, the Author position in ROLE_SYSTEM_NAMES, defaults to
			// "Yes" for reading all comments.
			roleForcedToReadAllComments[k].setDefaultValue(role == null ? (k % 4) == 1 : role.forcedToReadAllComments());
			roleForcedToReadAllComments[k].setReadOnly(role==null?false:!role.isEnabled());
			formRoleDetails.addInput(roleForcedToReadAllComments[k]);
			
			roleAllowedToModifyReview[k] = new InputBoolean("No", "Yes");
			roleAllowedToModifyReview[k].setName("roleAllowedToModifyReview" + roleId);
			roleAllowedToModifyReview[k].setTitle("Allowed to modify review General Information");
			roleAllowedToModifyReview[k].setEncodedHelpDoc("Should this role be allowed to modify the " +
					"General Information for a review?");
			roleAllowedToModifyReview[k].setDefaultValue(role==null?true:role.isAllowedToModifyReviewGeneralInfo());
			roleAllowedToModifyReview[k].setReadOnly(role==null?false:!role.isEnabled());
			formRoleDetails.addInput(roleAllowedToModifyReview[k]);
			
			roleAllowedToModifyChecklist[k] = new InputBoolean("No", "Yes");
			roleAllowedToModifyChecklist[k].setName("roleAllowedToModifyChecklist" + roleId);
			roleAllowedToModifyChecklist[k].setTitle("Allowed to create/modify/delete review checklist");
			roleAllowedToModifyChecklist[k].setEncodedHelpDoc("Should this role be allowed to " +
					"create/modify/delete the checklist for a review?");
			roleAllowedToModifyChecklist[k].setDefaultValue(role==null?true:role.isAllowedToModifyChecklist());
			roleAllowedToModifyChecklist[k].setReadOnly(role==null?false:!role.isEnabled());
			formRoleDetails.addInput(roleAllowedToModifyChecklist[k]);
			
			roleAllowedToModifyParticipants[k] = new InputBoolean("No", "Yes");
			roleAllowedToModifyParticipants[k].setName("roleAllowedToModifyParticipants" + roleId);
			roleAllowedToModifyParticipants[k].setTitle("Allowed to modify review participants");
			roleAllowedToModifyParticipants[k].setEncodedHelpDoc("Should this role be allowed to " +
					"modify the participants for a review?");
			roleAllowedToModifyParticipants[k].setDefaultValue(role==null?true:role.isAllowedToModifyParticipants());
			roleAllowedToModifyParticipants[k].setReadOnly(role==null?false:!role.isEnabled());
			formRoleDetails.addInput(roleAllowedToModifyParticipants[k]);

			roleElectronicSignature[k] = new InputBoolean("No", "Yes");
			roleElectronicSignature[k].setName("roleElectronicSignature" + roleId);
			roleElectronicSignature[k].setTitle("Electronic Signature");
			roleElectronicSignature[k].setEncodedHelpDoc("Should this role be required to " +
					"electronically sign reviews once they are complete?" +
					"<br>" +
					"<font color='red'>'Yes: Template based' must be selected under Admin > General-Global Electronic Signatures Options and this Role must be associated to a template in order for this setting to take effect.</font>");
			roleElectronicSignature[k].setDefaultValue(role == null?false:role.isRequiredElectronicSignature());
			roleElectronicSignature[k].setReadOnly(role==null?false:!role.isEnabled());
			formRoleDetails.addInput(roleElectronicSignature[k]);

			roleMinRequired[k] = new InputInteger();
			roleMinRequired[k].setName("roleMinRequired" + roleId);
			roleMinRequired[k].setTitle("Min # per review");
			roleMinRequired[k].setEncodedHelpDoc("Minimum number of participants with this role required " +
					"in every single review.<br>" +
					"Typically \"<code>0</code>\" for optional roles, \"<code>1</code>\" for required roles. " +
					"Note: There must always be at least 1 author.");
			roleMinRequired[k].setDefaultValue(role == null ? 1 : role.getMinimumRequiredInReview());
			// Only the Author position must have at least one participant; every other role may be
			// set to zero.
			roleMinRequired[k].setMinValue(k == findAuthorRoleNum() ? 1 : 0);
			roleMinRequired[k].setMaxValue(999);
			roleMinRequired[k].setReadOnly(role==null?false:!role.isEnabled());
			configureIntegerInput(roleMinRequired[k]);
			formRoleDetails.addInput(roleMinRequired[k]);

			roleMaxRequired[k] = new InputInteger();
			roleMaxRequired[k].setName("roleMaxRequired" + roleId);
			roleMaxRequired[k].setTitle("Max # per review");
			roleMaxRequired[k].setEncodedHelpDoc("Maximum number of participants with this role allowed in any single review. ");
			// An empty slot defaults to the allowed maximum of 999 participants.
			roleMaxRequired[k].setDefaultValue(role == null ? 999 : role.getMaximumAllowedInReview());
			roleMaxRequired[k].setReadOnly(role==null?false:!role.isEnabled());
			roleMaxRequired[k].setMinValue(0);
			roleMaxRequired[k].setMaxValue(999);
			configureIntegerInput(roleMaxRequired[k]);
			formRoleDetails.addInput(roleMaxRequired[k]);

			roleMinNumberRequiredToFinish[k] = new InputInteger();
			roleMinNumberRequiredToFinish[k].setName("roleMinNumberRequiredToFinish" + roleId);
			roleMinNumberRequiredToFinish[k].setTitle("Min # required to finish review");
			roleMinNumberRequiredToFinish[k].setEncodedHelpDoc(
					"Minimum number of participants with this role that must approve a review in order to complete it (only applies to roles that are required to complete reviews).<br>" +
					"<br>" +
					"Leave as \"<code>0</code>\" if all participants with this role on the review are necessary for completion.<br>" +
					"<br>" +
					"This value can be less than the \"<code>Min # per review</code>\" setting, which means only that number of participants with this role would need to approve the review, even if more participants were required to start it.<br>" +
					"<br>" +
					"This value can also be greater than the \"<code>Min # per review</code>\" setting. However, if there are less participants with this role than the value specified here, " +
					"the review will be completed when all those participants approve it.");
			roleMinNumberRequiredToFinish[k].setDefaultValue(role == null ? 0 : role.getMinimumNumberRequiredToFinish());
			roleMinNumberRequiredToFinish[k].setReadOnly(role==null?false:!role.isEnabled());
			roleMinNumberRequiredToFinish[k].setMinValue(0);
			roleMinNumberRequiredToFinish[k].setMaxValue(999);
			configureIntegerInput(roleMinNumberRequiredToFinish[k]);
			formRoleDetails.addInput(roleMinNumberRequiredToFinish[k]);
		}
		
		// The mode and template name travel back with the post, so doAdminPageLoad can choose
		// create or edit and doInit can reload the same set.
		formRoleDetails.addInput(new InputHidden("action", isCreateNew ? "new" : "edit"));
		formRoleDetails.addInput(new InputHidden("template", rolesName == null ? "" : rolesName));
	}

	private void configureTextInput(InputText input) {
		int inputTextWidth = 21;
		input.setWidth(21);
	}

	private void configureIntegerInput(InputInteger input) {
	}

	/**
	 * Logs the submitted title and description next to the stored values for each role. Unsaved
	 * slots log null for the stored values.
	 */
	private void dumpRoles(String header) {
		if (log.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer(header);
			for (int k = 0; k < roles.size(); k++) {
				Role role = roles.get(k);
				String title = roleTitle[k].getValue();
				String description = roleDescription[k].getValue();
				String serverTitle = role == null ? null : role.getDisplayName();
				String serverDescription = role == null ? null : role.getDescription();
				msg.append("\r\nRole ").append(k).append(":");
				msg.append("\r\ntitle= ").append(title);
				msg.append("\r\ndescription= ").append(description);
				msg.append("\r\nserver title= ").append(serverTitle);
				msg.append("\r\nserver description= ").append(serverDescription);
			}
			log.debug(msg.toString());
		}
	}
	
	
	/**
	 * Acts only on a form that was both filled without errors and submitted, choosing the handler
	 * from the hidden "action" value; it always returns null.
	 */
	@Override
	protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws AbstractAdminWizardPage.CollabAdminChangeException
	{
		// Without loaded roles there are no inputs to read, so nothing is done.
		if (roles == null)
			return null;

		if (fillFormSuccessful && formRoleDetails.wasSubmitted()) {
			// Read from the submitted form and not from isCreateNew; any value other than "new" or
			// "edit" is reported as an error.
			IFormInput actionInput = formRoleDetails.getInputByName("action");
			if (actionInput != null) {
				if ("new".equals(actionInput.getValue()))
					doCreate();
				else if ("edit".equals(actionInput.getValue()))
					doEdit();
				else
					appendError("Unknown action attempted: " + actionInput.getValue());
			}
		}
		return null;
	}
	
	/**
	 * Creates one role per slot under the configuration title, taking the system name from
	 * ROLE_SYSTEM_NAMES by position, and saves each.
	 */
	private void doCreate() {
		boolean hadValidationError = validateForm();

		// Validation returns true when it found an error; nothing is created on an error or when
		// no configuration title input exists.
		if (!hadValidationError && configurationTitle != null) {
			Engine engine = getEngine();

			for (int k = 0; k < roles.size(); k++) {
				// Blank minimum and maximum fields fall back to 0 and 99.
				Role role = engine.roleCreate(
						configurationTitle.getValue(), 
						ROLE_SYSTEM_NAMES[k], 
						roleDescription[k].getValue(),
						roleMinRequired[k].getIntValue(0), 
						roleMaxRequired[k].getIntValue(99),
						roleCanFinishReview[k].getValueBoolean(),
						rolePhaseWaitsFor[k].getValueBoolean(),
						roleCanFixOwnDefect[k].getValueItem(),
						roleCanFixOtherDefect[k].getValueItem(),
						roleForcedToReadAllComments[k].getValueBoolean(),
						roleAllowedToModifyReview[k].getValueBoolean(), 
						roleAllowedToModifyChecklist[k].getValueBoolean(),
						roleAllowedToModifyParticipants[k].getValueBoolean(),
						roleMinNumberRequiredToFinish[k].getIntValue(0),
						roleElectronicSignature[k].getValueBoolean()
				);
				// The display name is set after creation, and a blank one disables the role before
				// it is saved.
				role.setDisplayName(roleTitle[k].getValue());
				if (StringUtils.isBlank(role.getDisplayName()))
					role.disable();

				role.save(true);
				// Replacing the null slot lets print take the header from the saved role's system
				// name afterwards.
				roles.set(k, role);
			}
			appendMessage(configurationTitle.getValue() + " created.");
			formComplete = true;
		}
	}

	/**
	 * Applies the submitted form values to the existing roles and saves them.
	 */
	private void doEdit() {
		// Applies the submitted values to the loaded roles and saves every role, then renames the
		// set when its title changed.
		boolean hadValidationError = validateForm();

		// if there were no validation errors, apply the values the user entered
		if (!hadValidationError) {

			// log the submitted values
			if (log.isDebugEnabled())
				dumpRoles("doPageLoad update:");

			for (int k = 0; k < roles.size(); k++) {
				Role role = roles.get(k);
				String title = roleTitle[k].getValue();
				// A blank title disables the role and skips every other field, but the role is
				// still saved below.
				if (StringUtils.isBlank(title)) {
					role.disable();
				}
				else {
					role.setDisplayName(title);

					String desc = roleDescription[k].getValue();
					// An empty description is replaced with the display name, e.g. title "Tester"
					// with no description saves description "Tester".
					if(desc==null || desc.length()==0) {
						// default the description to the title
						desc = role.getDisplayName();
						role.setDescription(desc);
					} else {
						role.setDescription(desc);
					}

					// Each setting is applied only when its input returned a value, so a missing
					// value keeps the stored one.
					if(roleCanFixOwnDefect[k].getValueItem()!=null)
					{
						role.setOwnDefectPrivileges(roleCanFixOwnDefect[k].getValueItem());
					}
					if(roleCanFixOtherDefect[k].getValueItem()!=null)
					{
						role.setOtherDefectPrivileges(roleCanFixOtherDefect[k].getValueItem());
					}
					if(roleCanFinishReview[k].getValueBoolean()!=null) {
						role.setAllowedToFinishReviews(roleCanFinishReview[k].getValueBoolean());
					}
					if(rolePhaseWaitsFor[k].getValueBoolean()!=null) {
						role.setRequiredToFinishReviews(rolePhaseWaitsFor[k].getValueBoolean());
					}
					if(roleMinRequired[k].getValue()!=null) {
						role.setMinimumRequiredInReview(roleMinRequired[k].getIntValue(0));
					}
					if(roleMaxRequired[k].getValue()!=null) {
						role.setMaximumAllowedInReview(roleMaxRequired[k].getIntValue(99));
					}
					if(roleForcedToReadAllComments[k].getValueBoolean()!=null) {
						role.setForcedToReadAllComments(roleForcedToReadAllComments[k].getValueBoolean());
					}
					if(roleAllowedToModifyReview[k].getValueBoolean()!=null) {
						role.setAllowedToModifyReviewGeneralInfo(roleAllowedToModifyReview[k].getValueBoolean());
					}
					if(roleAllowedToModifyChecklist[k].getValueBoolean()!=null) {
						role.setAllowedToModifyChecklist(roleAllowedToModifyChecklist[k].getValueBoolean());
					}
					if(roleAllowedToModifyParticipants[k].getValueBoolean()!=null) {
						role.setAllowedToModifyParticipants(roleAllowedToModifyParticipants[k].getValueBoolean());
					}
					
					if(roleElectronicSignature[k].getValueBoolean()!=null) {
						role.setRequiredElectronicSignature(roleElectronicSignature[k].getValueBoolean());
					}

					if(roleMinNumberRequiredToFinish[k].getValue()!=null) {
						role.setMinimumNumberRequiredToFinish(roleMinNumberRequiredToFinish[k].getIntValue(0));
					}
				}
				role.save(true);
			}

			// The rename happens only when a title input exists, the new title is not blank and it
			// differs from the current set name.
			if (configurationTitle != null  && !rolesName.equals(configurationTitle.getValue()) && StringUtils.isNotBlank(configurationTitle.getValue()))
				engine.roleTemplateRename(rolesName, configurationTitle.getValue());

			if (configurationTitle == null)
				appendMessage("Roles updated.");
			else
				appendMessage(rolesName + " updated.");
			formComplete = true;
		}
	}

	/**
	 * Registers every problem on the form and returns true if any was found; the checks cover the
	 * set name, roles locked by reviews, per-role values and the rules that span all roles.
	 */
	private boolean validateForm() {
		boolean hadValidationError=false;
		boolean waitsForFinished=false;
		int waitsForIndex = 0;
		int enabledRoles = 0;

		// log the submitted values
		if (log.isDebugEnabled())
			dumpRoles("doPageLoad validation:");

		// validate the form
		String name = null;
		if (configurationTitle != null) {
			name = configurationTitle.getValue();
		}
		
		// The duplicate-name lookup runs for a new set, where rolesName is null, or when the title
		// was changed, so keeping the same name is not reported as a clash.
		if (configurationTitle != null && (rolesName==null || !rolesName.equals(name))) {
			List<Role> roles = engine.rolesFind(configurationTitle.getValue(), false);
			if (roles.size() > 0) {
				formRoleDetails.registerValidationError(this, configurationTitle,
						"Role configuration with the same name already exists.  Choose a different name.");
				hadValidationError = true;
			}
		}

		// Looks for a review template, among those in use by reviews, whose role belongs to the
		// template being edited. Names are compared ignoring case.
		Set<Integer> usedTemplates = engine.getInUseReviewTemplates();
		boolean usedInReview = false;
		for (int reviewTemplateId : usedTemplates) {
			ReviewTemplate reviewTemplate = engine.loadEngineObjectById(ReviewTemplate.class, reviewTemplateId);
			Role role = engine.loadRoleById(reviewTemplate.getRoleId());
			if (rolesName != null && rolesName.equalsIgnoreCase(role.getTemplate())) {
				usedInReview = true;
				break;
			}
		}
		
		// Enabled roles are counted by non-blank titles, and the submitted title decides enabling,
		// not the stored state.
		for (int k = 0; k < roles.size(); k++) {
			String title;
			title = roleTitle[k].getValue();
			Role role = roles.get(k);
			
			if (StringUtils.isNotBlank(title)) {
				enabledRoles++;


				// roles of a template that is used in reviews may not be re-enabled or changed
				if(usedInReview) {
					// When the set is used by a review, a stored disabled role cannot get a title
					// back, and an enabled role must keep every setting as stored; blank integer
					// fields compare as -1 here.
					if (!role.isEnabled()){
						formRoleDetails.registerValidationError(this, roleTitle[k], "You cannot enable a currently disabled role since it is being used in Reviews!");
						hadValidationError = true;
					} else if ( (roleCanFinishReview[k].getValueBoolean().booleanValue()!= role.isAllowedToFinishReviews()) ||
							(roleForcedToReadAllComments[k].getValueBoolean().booleanValue()!= role.forcedToReadAllComments())  ||
							(roleAllowedToModifyReview[k].getValueBoolean().booleanValue()!= role.isAllowedToModifyReviewGeneralInfo()) ||
							(roleAllowedToModifyChecklist[k].getValueBoolean().booleanValue()!= role.isAllowedToModifyChecklist()) ||
							(roleAllowedToModifyParticipants[k].getValueBoolean().booleanValue()!=role.isAllowedToModifyParticipants()) ||
							(roleElectronicSignature[k].getValueBoolean().booleanValue()!=role.isRequiredElectronicSignature()) ||
							(roleMinRequired[k].getIntValue(-1)!=role.getMinimumRequiredInReview()) ||
							(roleMaxRequired[k].getIntValue(-1)!=role.getMaximumAllowedInReview()) ||
							(!roleCanFixOwnDefect[k].getValueItem().equals(role.getOwnDefectPrivileges())) ||
							(roleMinNumberRequiredToFinish[k].getIntValue(-1)!=role.getMinimumNumberRequiredToFinish()) ||
							(!roleCanFixOtherDefect[k].getValueItem().equals(role.getOtherDefectPrivileges()))
							)
					{
						formRoleDetails.registerValidationError(this, roleDescription[k], "You cannot edit role fields because this template is being used in a Review!");
						hadValidationError = true;
					}
						
				}
				
				// Value checks run for unsaved slots and stored enabled roles, and a disabled role
				// being given a title is skipped here.
				if (role==null || role.isEnabled()) {
					
					String desc;
					desc = roleDescription[k].getValue();
					if(desc==null || desc.length()==0) {
						formRoleDetails.registerValidationError(this, roleDescription[k],
								"Enabled roles must have a description so users can be shown on-line help messages");
						hadValidationError = true;
					}

					// Blank limits count as 0 and 99; e.g. min 3, max 2 fails the first check, and
					// min 0, max 0 passes it but fails the second.
					int minRequired = roleMinRequired[k].getIntValue(0);
					int maxRequired = roleMaxRequired[k].getIntValue(99);
					if(minRequired>maxRequired) {
						formRoleDetails.registerValidationError(this, roleMaxRequired[k],
								"Maximum number of roles in the review must be equal to or larger than the minimum number.");
						hadValidationError = true;
					}  else if((maxRequired==0)) {
						formRoleDetails.registerValidationError(this, roleMaxRequired[k],
								"Maximum number of roles in the review must be greater than zero.");
						hadValidationError = true;
					}

					// Tracks whether any checked role waits for "finished", and each role that
					// does must also be able to finish reviews.
					if(rolePhaseWaitsFor[k].getValueBoolean()) {
						waitsForFinished=true;
						if(!roleCanFinishReview[k].getValueBoolean()) {
							formRoleDetails.registerValidationError(this, roleCanFinishReview[k],
									"Roles that control phase-changes must also have the ability " +
											"to mark reviews \"finished.\"");
							hadValidationError=true;
						}
					} else {
						// saved for error message if not one waits for finished
						waitsForIndex = k;
					}
				}
			} else if (k == findAuthorRoleNum()) {
				//condition for author role
				formRoleDetails.registerValidationError(this, null, "The Author role must always be enabled.");
				hadValidationError = true;
			} else if (usedInReview && role.isEnabled()){
				formRoleDetails.registerValidationError(this, null, "You cannot enable or disable roles because this template is being used in a Review!");
				hadValidationError = true;
			}
		}

		// there must be at least one enabled role with waits for
		if (enabledRoles == 0) {
			// With every title blank the error is attached to the first role's title.
			formRoleDetails.registerValidationError(this,roleTitle[0],"At least one role must be enabled.");
			hadValidationError=true;
		}
		else if(!waitsForFinished) {
			// The error is attached to the last checked role without waits-for, or to slot 0 when
			// none was recorded.
			formRoleDetails.registerValidationError(this, rolePhaseWaitsFor[waitsForIndex],
					"At least one role must be set to wait for \"finished\" reviews.");
			hadValidationError=true;
		}
		return hadValidationError;
	}

    /**
     * Position of "Author" in ROLE_SYSTEM_NAMES, which is 1 for the array as declared.
     */
    public int findAuthorRoleNum() {
    	return ArrayUtils.indexOf(ROLE_SYSTEM_NAMES, "Author");
    }
	
	/**
	 * Prints a titled box with a "New Configuration" toolbar link, which reopens this page with
	 * action=new, followed by the table of role sets.
	 */
	private void printRolesTable(HtmlWriter output) throws IOException
	{
		CommonHtml.printTitleBoxStart(output, "Role Configurations");
		CommonHtml.printTitleBoxToolbarItem(output, null, IconImage.FORM_ADD, "New Configuration", "Create a new review template", getUrlToSelf() + "&action=new");
		CommonHtml.printTitleBoxStartContent(output);
		getDataTable().print(output, getEngine(), CollabReusable.getDefaultTextDecorator());
		CommonHtml.printTitleBoxEnd(output);
	}
	
	/**
	 * Builds one row per role set name from the engine, each with an Edit link.
	 */
	private DataTable getDataTable()
	{
		List<String> roleTemplates = getEngine().roleTemplates();
		DataTable result = new DataTable();
		result.addColumn(new DataColumn("Name"));
		result.addColumn(new DataColumnAction());
		for (int t = 0; t < roleTemplates.size(); t++) {
			String roleTemplate = roleTemplates.get(t);
			// The name is URL-encoded and joined with action=edit, which doInit reads back as the
			// "template" and "action" parameters.
			String templateUrl = getUrlToSelf() + "&template=" + HtmlWriter.urlEncode(roleTemplate);
			result.addRow(
					roleTemplate, 
					new IAction[] { new ActionBase("Edit", templateUrl + "&action=edit", "Edit this template") });
		}
		return result;
	}
	
	/**
	 * Shows the role set table when several sets are supported, then the role form: always with a
	 * single set, otherwise only in edit or new mode before a save completes.
	 */
	@Override
	public void print(Wizard wizard, HtmlWriter out) throws IOException
	{
		// With a single role set there is no table or selection step, so the form is shown even
		// after a save.
		boolean alwaysShowRoleForm = !getSupportsMultipleRoleSets();

		if (roles != null) {
			if (getSupportsMultipleRoleSets()) {
				
				out.println("<h2 class=\"workspace-header\">Review Role Configurations</h2>");

				printTutorial(out, getSupportsMultipleRoleSets());
				printRolesTable(out);
			}

			if (!formComplete || alwaysShowRoleForm) {
				if(alwaysShowRoleForm || "edit".equals(getRequest().getParameter("action")) || "new".equals(getRequest().getParameter("action"))) {
					out.print("<h2>");
					if (!getSupportsMultipleRoleSets())
						out.print("Edit Roles");
					else if ("edit".equals(getRequest().getParameter("action")))
						out.print(ESAPI.encoder().encodeForHTML("Edit roles: " + rolesName));
					else
						out.print("New role configuration");
					out.println("</h2>");
					
					// Column headers come from each saved role's system name, or from
					// ROLE_SYSTEM_NAMES by position for unsaved slots.
					String headers[] = new String[roles.size()];
					for (int k = 0; k < headers.length; k++) {
						if (roles.get(k) != null)
							headers[k] = roles.get(k).getSystemName();
						else
							headers[k] = ROLE_SYSTEM_NAMES[k];
					}
					// Counts the configuration title input, which is printed as its own row
					// instead of one per-role column.
					int numNotColumnRows = 0;
					if (configurationTitle != null)
						numNotColumnRows++;
					formRoleDetails.printAsRowedForm(this, out,
							headers, numNotColumnRows, true);
				}
			}
		}
	}
	

	/**
	 * Prints the tutorial box, whose text mentions review templates only when several role sets
	 * are supported.
	 */
	private static void printTutorial(HtmlWriter out, boolean supportsMultipleRoleSets) throws IOException {
		CommonHtml.printTutorialBoxStart(out, false);
		if (supportsMultipleRoleSets)
			out.print("<p>" +
					"This wizard allows you to configure roles which are used by review templates to govern " +
					"the participant requirements and review phase changes.  The default template uses the " +
					"standard role configuration, but this can be changed on the Review Templates tab." +
					"</p>");
			
		else
			out.print("<p>" +
					"This wizard allows you to configure roles which are used in reviews to govern " +
					"the participant requirements and review phase changes." +
					"</p>");
		out.println("</p>");
		CommonHtml.printTutorialBoxEnd(out);
	}
	
	/**
	 * Read fresh on every call from the current product features, so doInit and print use the same
	 * flag.
	 */
	private boolean getSupportsMultipleRoleSets() {
		return Product.getFeatures().supportsMultipleWorkflows();
	}

	/**
	 * Fixed role order for every set; indexes into it give new roles their system names, the
	 * unsaved column headers and the Author position.
	 */
	private final static String ROLE_SYSTEM_NAMES[] = {"Moderator",
			"Author","Reviewer","Observer"};
	
}
