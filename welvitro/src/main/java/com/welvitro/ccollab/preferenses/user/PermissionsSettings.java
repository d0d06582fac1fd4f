/*
 * Builds a "Permissions" settings tab with seven yes/no inputs that mirror the viewed user's edit
 * and creation capabilities. On submit, it either invalidates that user's login ticket or writes
 * the permissions back and saves the user. The inputs are editable only when an administrator
 * views a non-administrator, and Save and Revert appear only on the admin page.
 * createPermissionsPrefs must run before updatePermissionsTab, because the update reads the form
 * and the inputs it creates.
 */
package com.welvitro.ccollab.preferenses.user;

import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;

public class PermissionsSettings
{
	private static final String PERMISSIONS_FORM_UNIQUE_NAME = "permissions_form";
	/**
	 * updatePermissionsTab compares the submitted button with this text to choose ticket
	 * invalidation over a permissions update.
	 */
	private static final String INVALIDATE_LOGIN_TICKET_TITLE = "Invalidate Login Ticket";
	private static final String LOGIN_TICKET_INVALIDATED_MESSAGE = "Login ticket invalidated";
	public static final String PERMISSIONS_PREFS_TOKEN = "permissionsPrefs";
	private static final String PERMISSIONS = "Permissions";

	Controller controller;
    private Engine engine;
    private User user;
    /**
     * currentUser is the person acting; their administrator status governs both what can be edited
     * and which confirmation message is shown.
     */
    private User currentUser;

    /* Maintained state */
    private Form permissionsPrefsForm;

	private InputBoolean editTemplates;
	private InputBoolean createChildGroups;
	private InputBoolean editCustomFields;
	private InputBoolean editChecklists;
	private InputBoolean editRoles;
	private InputBoolean editAutomaticLinks;
	private InputBoolean createRemoteSystems;

    public PermissionsSettings()
    {
    }

    public void initialize(Controller controller, User user, User currentUser)
    {
		this.controller = controller;
		this.engine = controller.getEngine();
        this.user = user;
        this.currentUser = currentUser;
    }

    public void doPageLoad()
    {
    }

    protected void createPermissionsPrefs(TabControl userPrefsTabControl, boolean adminPage)
    {
        permissionsPrefsForm = new Form(PERMISSIONS_FORM_UNIQUE_NAME);
        permissionsPrefsForm.setSubmitTitle("Save");
        // Outside the admin page, the form has neither Save nor Revert and only displays the
        // current permissions.
        permissionsPrefsForm.setHasRevert(adminPage);
        permissionsPrefsForm.setHasSubmit(adminPage);

	    editTemplates = setupPermissionInput("editTemplates", "Can Edit Templates", user.canEditTemplates());
	    editCustomFields = setupPermissionInput("editCustomFields", "Can Edit Custom Fields", user.canEditCustomFields());
	    editChecklists = setupPermissionInput("editChecklists", "Can Edit Checklists", user.canEditChecklists());
	    editRoles = setupPermissionInput("editRoles", "Can Edit Roles", user.canEditRoles());
	    editAutomaticLinks = setupPermissionInput("editAutomaticLinks", "Can Edit Automatic Links", user.canEditAutomaticLinks());
	    createChildGroups = setupPermissionInput("createChildGroups", "Can Create Child Groups", user.canCreateChildGroups());
        createChildGroups.setEncodedHelpDoc("This setting only applies for the Group Admin!");
	    createRemoteSystems = setupPermissionInput("createRemoteSystems", "Can Configure Remote Systems", user.canCreateRemoteSystems());

        controller.addForm(permissionsPrefsForm);

        userPrefsTabControl.addTab(new SettingsFormTab(PERMISSIONS_PREFS_TOKEN, PERMISSIONS, PERMISSIONS, new Form[]{permissionsPrefsForm}, controller));
    }

    private InputBoolean setupPermissionInput(String name, String title, boolean defaultValue) {
        // Submits "N" or "Y" and shows "No" or "Yes".
        InputBoolean input = new InputBoolean("N", "No", "Y", "Yes");
        input.setName(name);
        input.setTitle(title);
        input.setDefaultValue(defaultValue);
        // Locked unless an administrator edits a non-administrator; administrators' flags stay
        // locked because updatePermissions forces all of them to true.
        input.setReadOnly(!currentUser.isAdministrator() || user.isAdministrator());
        permissionsPrefsForm.addInput(input);
        return input;
    }

    public void updatePermissionsTab()
    {
        // The ticket branch changes no permission flags and skips the save in updatePermissions.
        if (INVALIDATE_LOGIN_TICKET_TITLE.equals(permissionsPrefsForm.getSubmittedButton()))
        {
            AuthTicketManager authTicketManager = new AuthTicketManager(engine);
            LoginTicket ticket = authTicketManager.loadTicketByUsername(user.getLogin());
            authTicketManager.invalidateTicket(ticket);
            controller.appendMessage(LOGIN_TICKET_INVALIDATED_MESSAGE);
        }
        else
        {
            updatePermissions();
        }
    }

    private void updatePermissions()
    {
        // Flags change only when an administrator edits someone who is not a system administrator;
        // otherwise they are left as they are, but the user is still saved below.
        if (currentUser.isAdministrator() && !user.isSystemAdministrator())
        {
	        // An administrator always receives all seven permissions, whatever the inputs hold.
	        if (user.isAdministrator())
	        {
		        user.setEditAutomaticLinks(true);
		        user.setEditChecklists(true);
		        user.setEditCustomFields(true);
		        user.setEditRoles(true);
		        user.setEditTemplates(true);

		        user.setCreateChildGroups(true);
		        user.setCreateRemoteSystems(true);
	        }
	        else
	        {
				// A missing or unreadable input value falls back to false, which revokes that
				// permission.
				user.setEditAutomaticLinks(editAutomaticLinks.getValueBoolean(false));
				user.setEditChecklists(editChecklists.getValueBoolean(false));
		        user.setEditCustomFields(editCustomFields.getValueBoolean(false));
				user.setEditRoles(editRoles.getValueBoolean(false));
				user.setEditTemplates(editTemplates.getValueBoolean(false));

		        user.setCreateChildGroups(createChildGroups.getValueBoolean(false));
		        user.setCreateRemoteSystems(createRemoteSystems.getValueBoolean(false));
	        }
        }

        user.save(true);

        // Someone editing their own permissions sees the first message; an administrator editing
        // another user sees the second; any other case gets no message.
        if (user.equals(currentUser))
        {
            controller.appendMessage("Your permissions preferences have been updated.");
        } else if (currentUser.isAdministrator())
        {
            controller.appendMessage("User " + user.getDisplayName() + " updated.");
        }
    }

}
