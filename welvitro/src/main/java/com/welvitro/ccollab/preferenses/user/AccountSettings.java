/*
 * Builds the account tab of a user preferences page and applies what is submitted from it. The tab
 * lets the editor change the selected user's login, password, names, phone, time zone and the
 * admin and enabled flags. initialize must run first, because it stores the controller, engine and
 * both users that every other method reads. createAccountPrefs then builds the inputs and keeps
 * them in fields. On submit, updateAccountTab reads those same inputs and either invalidates the
 * login ticket or goes through updateAccountPrefs and updateUser, which saves the user.
 */
package com.welvitro.ccollab.preferenses.user;

import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputPassword;
import com.welvitro.html.form.InputPhone;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Strings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class AccountSettings {
	
	Controller controller;
	
	private Engine engine;
	/**
	 * The account being edited; currentUser is the one doing the editing, and their administrator
	 * flag decides which inputs are writable.
	 */
	private User user;
	private User currentUser;
	
	private Form accountPrefsForm;
	private InputText login;
	private InputPassword password;
	private InputButton invalidateTicketButton;
	private InputText name;
	private InputText firstName;
	private InputText lastName;
	private InputText phone;
	private InputText department;
	private InputSelect<DropDownItem> timeZone;
	private InputBoolean admin;
	private InputBoolean active;
	
    private static final String INVALIDATE_LOGIN_TICKET_TITLE = "Invalidate Login Ticket";
    private static final String LOGIN_TICKET_INVALIDATED_MESSAGE = "Login ticket invalidated";
    public static final String ACCOUNT_PREFS_TOKEN = "accountPrefs";
    /**
     * Shown in the password box in place of the real password whenever a hash exists, so a
     * submitted value equal to it means the password was left untouched.
     */
    private static final String doNotSetPasswordSentinal = "**no set password**";
    private static final String ACCOUNT_FORM_UNIQUE_NAME = "account_form";
	
    public void initialize (Controller controller, User selectedUser, User currentUser) {
		this.controller = controller;
		engine = controller.getEngine();
		user = selectedUser;
		this.currentUser = currentUser;
    }
    
    public void doPageLoad() {
    	// Resets the password box on each page load the same way createAccountPrefs does, so an
    	// unchanged field always submits the sentinel and an account without a hash starts empty.
    	password.setDefaultValue(user.getPasswordHash().length() == 0 ? "" : doNotSetPasswordSentinal); 
        password.setValue(user.getPasswordHash().length() == 0 ? "" : doNotSetPasswordSentinal);
    }

	/**
	 * The boolean submits "N" or "Y". It is read-only unless the editor is an administrator and
	 * the edited user is not the system administrator.
	 */
	private InputBoolean setupAdminInputBoolean(String name, String title) {
		InputBoolean inputBoolean = new InputBoolean("N", "No", "Y", "Yes");
		inputBoolean.setName(name);
		inputBoolean.setTitle(title);

		inputBoolean.setDefaultValue(user.isAdministrator());
		inputBoolean.setReadOnly(!currentUser.isAdministrator() || user.isSystemAdministrator());
		return inputBoolean;
	}
	
	/**
	 * creates a tab of all of the profile parameters
	 */
	protected void createAccountPrefs(TabControl userPrefsTabControl) {
		accountPrefsForm = new Form(ACCOUNT_FORM_UNIQUE_NAME);
		accountPrefsForm.setSubmitTitle("Save");
		
		login = new InputText();
	    login.setName("login");
	    login.setTitle("Login");
	    login.setDefaultValue(user.getLogin());
	    login.setMinLength(2);

	    // Only administrators may edit logins, and the system user's login is always locked, even
	    // for them.
	    if (!currentUser.isAdministrator() || user.getId().equals(engine.userGetSystem().getId())) 
	        login.setReadOnly(true);

	    accountPrefsForm.addInput(login);
	    
	    password = new InputPassword();
	    password.setName("password");
	    password.setTitle("Password");
	    // When the user already has a hash the box holds the sentinel, not the hash;
	    // updateAccountPrefs relies on this to tell a new password from no change.
	    password.setDefaultValue(user.getPasswordHash().length() == 0 ? "" : doNotSetPasswordSentinal); 
	    password.setValue(user.getPasswordHash().length() == 0 ? "" : doNotSetPasswordSentinal);
	    accountPrefsForm.addInput(password);
	    
	    invalidateTicketButton = new InputButton();
	    invalidateTicketButton.setName("clearTicket");
	    invalidateTicketButton.setTitle(INVALIDATE_LOGIN_TICKET_TITLE);
	    invalidateTicketButton.setEncodedHelpDoc("Clicking '" + INVALIDATE_LOGIN_TICKET_TITLE
	    		+ "' will require that users re-authenticate Collaborator clients" + " with the Collaborator server.");
	    accountPrefsForm.addInput(invalidateTicketButton);
	    
	    firstName = new InputText();
	    firstName.setName("firstName");
	    firstName.setTitle("First Name");
	    firstName.setDefaultValue(user.getFirstName());
	    accountPrefsForm.addInput(firstName);
	    
	    lastName = new InputText();
	    lastName.setName("lastName");
	    lastName.setTitle("Last Name");
	    lastName.setDefaultValue(user.getLastName());
	    accountPrefsForm.addInput(lastName);
	    
	    department = new InputText();
	    department.setName("department");
	    department.setTitle("Department");
	    department.setDefaultValue(user.getDepartment());
        accountPrefsForm.addInput(department);
	    
	    name = new InputText();
	    name.setName("name");
	    name.setTitle("Display Name");
	    name.setDefaultValue(user.getRealName());
	    name.setMinLength(2);
	    name.setMaxLength(128);
	    // The display name is read-only only when the global display-name setting is on and the
	    // editor is not an administrator.
	    name.setReadOnly(currentUser.getEngine().getSystemGlobals().getAllowEditDisplayNames() && !currentUser.isAdministrator());
	    accountPrefsForm.addInput(name);
	    
	    phone = new InputPhone();
	    phone.setName("phone");
	    phone.setTitle("Phone Number");
	    phone.setDefaultValue(user.getPhone());
	    
	    // The phone minimum length is relaxed to 0 for every account except the system
	    // administrator.
	    if (!user.isSystemAdministrator()) {
		    phone.setMinLength(0);
	    }
	    accountPrefsForm.addInput(phone);
	    // Under external authentication, login and password are locked for everyone. The other
	    // profile fields are locked only for non-administrators when directory mapping is on, and
	    // only if they already hold a value, so an empty field stays editable.
	    if (!CollabConfig.instance.isCollaboratorAuthentication()) {
	    	String cannotChangeMessage = "Cannot change this field because you're using an external authentication system such as " +
		    "LDAP or Active Directory.  Contact your system administrator for assistance.";
	    	
	    	login.setReadOnly(true);
	    	login.setEncodedSubtext(cannotChangeMessage);
	    	
	    	password.setReadOnly(true);
	    	password.setEncodedSubtext(cannotChangeMessage);
	    	
	    	// fields filled from the directory mapping are locked for non-administrators
    		if (!currentUser.isAdministrator() && engine.getSystemGlobals().isLdapMappingEnabled()) {
    	    	if (!Strings.isNullOrEmpty(department.getDefaultValue())) {
    		    	department.setReadOnly(true);
    		    	department.setEncodedSubtext(cannotChangeMessage);
    	    	}
    	    	if (!Strings.isNullOrEmpty(firstName.getDefaultValue())) {
    		    	firstName.setReadOnly(true);
    		    	firstName.setEncodedSubtext(cannotChangeMessage);
    	    	}
    	    	if (!Strings.isNullOrEmpty(lastName.getDefaultValue())) {
    		    	lastName.setReadOnly(true);
    		    	lastName.setEncodedSubtext(cannotChangeMessage);
    	    	}
    	    	if (!Strings.isNullOrEmpty(name.getDefaultValue())) {
    		    	name.setReadOnly(true);
    		    	name.setEncodedSubtext(cannotChangeMessage);
    	    	}
    	    	if (!Strings.isNullOrEmpty(phone.getDefaultValue())) {
    		    	phone.setReadOnly(true);
    		    	phone.setEncodedSubtext(cannotChangeMessage);
    	    	}		    	
    	    }
	    }
	    
	    timeZone = new InputSelect<DropDownItem>();
	    timeZone.setName("timeZone");
		timeZone.setTitle("Time zone");
	    timeZone.setEncodedHelpDoc("Select the time zone that you would like to use.");
	    timeZone.setHorizontalPadding(false);
	    // Each item's value is the zone ID, so setting the default to the user's zone ID selects
	    // the matching entry in the sorted list.
	    for (Map.Entry<TimeZone, String> zone : getTimezonesForDisplay().entrySet()) 
	       timeZone.addItem(new DropDownItem(zone.getKey().getID(), zone.getValue(), ""));
	    timeZone.setDefaultValue(user.getTimeZone().getID());
	    accountPrefsForm.addInput(timeZone);
	    
		admin = setupAdminInputBoolean("admin", "Is Administrator");
		accountPrefsForm.addInput(admin);
	    
        active = new InputBoolean("N", "Disabled", "Y", "Enabled");
        active.setName("active");
        active.setTitle("Is Enabled");
        active.setDefaultValue(user.isActive());
        active.setEncodedHelpDoc("Disabled users are not allowed to log in and don't count in licensing.<br>"
        		+ "You cannot delete users because the user record is needed for reports and to view old reviews; "
        		+ "disabling a user is the only way to remove it from the system.");
        active.setReadOnly(!currentUser.isAdministrator() || user.isSystemAdministrator());
        accountPrefsForm.addInput(active);
		
	    // Changing the admin choice submits the whole form at once instead of waiting for Save.
	    admin.setOnChange("this.form.submit()");
		
		// The form is registered with the controller before the tab that shows it is added.
		controller.addForm(accountPrefsForm);
		
		userPrefsTabControl.addTab(new SettingsFormTab(ACCOUNT_PREFS_TOKEN, "Account", "Account",
				new Form[] { accountPrefsForm }, controller));
	}
	
	private void updateAccountPrefs() {
	
		boolean isCollabAuth = CollabConfig.instance.isCollaboratorAuthentication();
		
        // A login change is tried only under the built-in authentication and only for a non-empty
        // value that differs from the current one. The checks run in order: the account with id 1,
        // a non-administrator editor, a login taken by a different user, then a failed setLogin.
        // Each failure appends an error and puts the original login back in the box.
        String proposedLogin = login.getValue();
        String originalLogin = user.getLogin();
        if ( isCollabAuth && proposedLogin != null && proposedLogin.length() > 0 && !originalLogin.equals(proposedLogin)){
            User userWithLogin = engine.userByLogin(proposedLogin);
            if ( user.getId().intValue() == 1) {
                controller.appendError("System administrator account login must not be changed.");
                login.setValue(originalLogin);
            }
            else if (!currentUser.isAdministrator()) {
                controller.appendError("Only administrators may change logins");
                login.setValue(originalLogin);
            }
            else if ( ((userWithLogin != null) &&  (!userWithLogin.equals(user)))){
                controller.appendError("User " + login.getValue() + " already exists.");
                login.setValue(originalLogin);
            }
            else {
                if (!user.setLogin(proposedLogin)){
                    controller.getLog().warn("Could not set username to " + login.getValue() + " for user " + user.getId());
                    controller.appendError("User name could not be updated.");
                    login.setValue(originalLogin);
                }
            }
        }
        
        // Any value other than the sentinel becomes the new password, an empty string included,
        // and the user's existing login ticket is then invalidated.
        if (isCollabAuth && !password.getValue().equals(doNotSetPasswordSentinal)) {
        	// a new password was submitted
        	user.setPasswordPlainText(password.getValue());
        	
            // also clear login ticket
            AuthTicketManager ticketManager = new AuthTicketManager(engine);
            // The ticket is looked up by the login held before this submission, because the block
            // above may already have renamed the user.
            LoginTicket ticket = ticketManager.loadTicketByUsername(originalLogin);
            if (null != ticket)
                ticketManager.invalidateTicket(ticket);
        }
        
        // Null values leave the matching field unchanged; empty strings are still written.
        if (name.getValue() != null)
        	user.setRealName(name.getValue());
        if (firstName.getValue() != null)
        	user.setFirstName(firstName.getValue());
        if (lastName.getValue() != null)
        	user.setLastName(lastName.getValue());
        if (department.getValue() != null)
        	user.setDepartment(department.getValue());
        if (phone.getValue() != null)
        	user.setPhone(phone.getValue());
        // TimeZone.getTimeZone falls back to GMT for an unknown ID, so a bad submitted value
        // changes the zone rather than failing.
        user.setTimeZone(TimeZone.getTimeZone(timeZone.getValue()));
        
        updateUser();
    }
	

	public void updateAccountTab() {
		
        // The submitted button is matched by its title text, so the ticket button invalidates the
        // ticket and skips every other update in that request.
        if (INVALIDATE_LOGIN_TICKET_TITLE.equals(accountPrefsForm.getSubmittedButton())) {
        	AuthTicketManager authTicketManager = new AuthTicketManager(engine);
        	LoginTicket ticket = authTicketManager.loadTicketByUsername(user.getLogin());
        	authTicketManager.invalidateTicket(ticket);
            controller.appendMessage(LOGIN_TICKET_INVALIDATED_MESSAGE);
        }
        else {
            updateAccountPrefs();
        }
	}

    public void updateUser() {
        // The admin and enabled flags are written only when the editor is an administrator, the
        // edited user is not the system administrator, and the admin choice was submitted.
        boolean canUpdateAdministratorFields = currentUser.isAdministrator() && !user.isSystemAdministrator() && admin.getValueBoolean() != null;

        if (canUpdateAdministratorFields) {
            user.setIsAdministrator(admin.getValueBoolean());
        }

        if (canUpdateAdministratorFields) {
            boolean isUserChangeToEnabled = active.getValueBoolean();
            // Disabling an enabled user who is logged in first records a logout reason, then
            // clears the active flag.
            if (user.isEnabled() && !isUserChangeToEnabled && user.isLoggedIn()) {
                user.setLastLogout("disabling the user");
            }

            user.setActive(isUserChangeToEnabled);
        }

        // save runs even when no administrator field changed, so the profile edits made in
        // updateAccountPrefs are saved here.
        user.save(true);

        // A user editing themselves gets a personal message, an administrator editing someone else
        // gets the user's name, and any other editor gets no message.
        if (user.equals(currentUser)) {
            controller.appendMessage("Your preferences have been updated.");
        } else if (currentUser.isAdministrator()) {
            controller.appendMessage("User " + user.getDisplayName() + " updated.");
        }
    }

    /**
     * Orders zones by raw UTC offset, west to east, and breaks ties between zones with the same
     * offset by comparing IDs alphabetically, so the list order stays the same.
     */
    private static final Comparator<TimeZone> TIMEZONE_COMPARATOR_FOR_DISPLAY = new Comparator<TimeZone>() {
        public int compare(TimeZone first, TimeZone second) {
            int cmp = CompareUtils.compare(first.getRawOffset(), second.getRawOffset());
            if (0 == cmp) {
                cmp = first.getID().compareTo(second.getID());
            }

            return cmp;
        }
    };

    /**
     * Returns every available zone in comparator order, mapped to a label such as "(GMT-0330) ID".
     * A LinkedHashMap keeps that order when the select is filled.
     */
    private static LinkedHashMap<TimeZone, String> getTimezonesForDisplay() {
        // 300 is only an initial capacity; the list grows to hold every available ID.
        ArrayList<TimeZone> zones = new ArrayList<TimeZone>(300);
        for (String id : TimeZone.getAvailableIDs())
            zones.add(TimeZone.getTimeZone(id));
        Collections.sort(zones, TIMEZONE_COMPARATOR_FOR_DISPLAY);

        LinkedHashMap<TimeZone, String> result = new LinkedHashMap<TimeZone, String>(zones.size() * 2);
        MessageFormat displayFormat = new MessageFormat("(GMT{0}{1,number,00}{2,number,00}) {3}");
        for (TimeZone zone : zones) {
            // Daylight saving is ignored because only the raw offset is used. For example, a raw
            // offset of -12600000 ms gives -210 minutes, which is negative; its magnitude 210
            // gives 3 hours and 30 minutes, formatted as "-", "03", "30".
            long offsetMinutes = zone.getRawOffset() / (60 * 1000);
            boolean negative = offsetMinutes < 0;
            if (negative)
                offsetMinutes = -offsetMinutes;
            long offsetHours = offsetMinutes / 60;
            offsetMinutes %= 60;
            String displayString = displayFormat.format(new Object[] { (negative ? "-" : "+"), Long.valueOf(offsetHours),
                    Long.valueOf(offsetMinutes), zone.getID() });
            result.put(zone, displayString);
        }
        return result;
    }
}
