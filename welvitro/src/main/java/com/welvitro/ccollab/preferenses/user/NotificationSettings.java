/*
 * Builds the "Notifications" settings tab as a single form with five inputs: email address,
 * notification level, default wait state, default send-to state and whether to be cc'd. Each input
 * is kept in a field, so updateNotificationPrefs reads from the same objects that
 * createNotificationPrefs built. createNotificationPrefs must therefore run first. Every drop-down
 * stores an enumeration's integer value as text. The update parses that text back, falling back to
 * the user's current setting when the text is not a number. Under external authentication with
 * mapping enabled, a non-administrator's existing email is shown locked.
 */
package com.welvitro.ccollab.preferenses.user;

import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputEmail;
import com.welvitro.html.form.InputSelect;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import org.apache.commons.lang.StringUtils;

public class NotificationSettings
{
	public static final String NOTIFICATION_PREFS_TOKEN = "notificationPrefs";

	Controller controller;
	private Engine engine;
	private User user;

	/* Maintained state */
	private InputEmail email;
	private InputSelect<DropDownItem> notificationLevel;
	private InputSelect<DropDownItem> notificationWaitLevel;
	private InputSelect<DropDownItem> notificationSendToLevel;
	private InputSelect<DropDownItem> getCopied;

	public NotificationSettings()
	{
	}

	/**
	 * Must be called before the create or update methods; the engine comes from the controller.
	 */
	public void initialize(Controller controller, User user)
	{
		this.controller = controller;
		this.engine = controller.getEngine();
		this.user = user;
	}

	protected void createNotificationPrefs(TabControl userPrefsTabControl)
	{
		Form notificationPrefsForm = new Form("user2");
		notificationPrefsForm.setSubmitTitle("Save");

		email = new InputEmail();
		email.setName("email");
		email.setTitle("Email Address");
		email.setDefaultValue(user.getEmail());
		notificationPrefsForm.addInput(email);

		// The level names become the visible labels; the enumerations' integer values become the
		// submitted item values.
		String noNotifications = User.NotificationLevel.NOTIFICATION_NONE.getLevel();
		String minimalNotifications = User.NotificationLevel.NOTIFICATION_MINIMAL.getLevel();
		String allNotifications = User.NotificationLevel.NOTIFICATION_ALL.getLevel();

		notificationLevel = new InputSelect<DropDownItem>();
		notificationLevel.setName("notificationLevel");
		notificationLevel.setTitle("Notification Level");
		notificationLevel.setShowExplain(true);
		notificationLevel.setEncodedHelpDoc("Select the types of email notifications you would like to receive.");
		// Each item holds the submitted value, the shown label and the explanation displayed
		// because setShowExplain is on.
		notificationLevel.addItem(new DropDownItem(Integer.toString(User.NotificationLevel.NOTIFICATION_NONE.getValue()), noNotifications, "No notifications except those explicitly sent by administrator."));
		notificationLevel.addItem(new DropDownItem(Integer.toString(User.NotificationLevel.NOTIFICATION_MINIMAL.getValue()), minimalNotifications, "Notifications resulting from other users' actions."));
		notificationLevel.addItem(new DropDownItem(Integer.toString(User.NotificationLevel.NOTIFICATION_ALL.getValue()), allNotifications, "Notifications resulting from any user action; including your own."));
		// Preselects the stored preference by matching its integer value to an item value.
		notificationLevel.setDefaultValue(Integer.toString(user.getNotificationPreference().getValue()));
		notificationPrefsForm.addInput(notificationLevel);

		// The same four options, with the same values, serve both the wait and the send-to
		// selectors; only the help text differs.
		String anyWaitSendTo = User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_ANY.getActivityTypeString();
		String authorWaitSendTo = User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_AUTHOR.getActivityTypeString();
		String fileWaitSendTo = User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_FILE.getActivityTypeString();
		String pokeWaitSendTo = User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_POKE.getActivityTypeString();

		String anyWaitSendToValue = Integer.toString(User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_ANY.getValue());
		String authorWaitSendToValue = Integer.toString(User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_AUTHOR.getValue());
		String fileWaitSendToValue = Integer.toString(User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_FILE.getValue());
		String pokeWaitSendToValue = Integer.toString(User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_POKE.getValue());

		notificationWaitLevel = new InputSelect<DropDownItem>();
		notificationWaitLevel.setName("notificationWaitLevel");
		notificationWaitLevel.setTitle("Default Wait State");
		notificationWaitLevel.setShowExplain(true);
		notificationWaitLevel.setEncodedHelpDoc("Select the default setting for notifications once you click 'Wait'.");
		notificationWaitLevel.addItem(new DropDownItem(anyWaitSendToValue, anyWaitSendTo, "'" + anyWaitSendTo + "' is the default setting for notifications once you click 'Wait'."));
		notificationWaitLevel.addItem(new DropDownItem(authorWaitSendToValue, authorWaitSendTo, "'" + authorWaitSendTo + "' is the default setting for notifications once you click 'Wait'."));
		notificationWaitLevel.addItem(new DropDownItem(fileWaitSendToValue, fileWaitSendTo, "'" + fileWaitSendTo + "' is the default setting for notifications once you click 'Wait'."));
		notificationWaitLevel.addItem(new DropDownItem(pokeWaitSendToValue, pokeWaitSendTo, "'" + pokeWaitSendTo + "' is the default setting for notifications once you click 'Wait'."));
		notificationWaitLevel.setDefaultValue(Integer.toString(user.getNotificationPreferenceWait().getValue()));
		notificationPrefsForm.addInput(notificationWaitLevel);

		notificationSendToLevel = new InputSelect<DropDownItem>();
		notificationSendToLevel.setName("notificationSendToLevel");
		notificationSendToLevel.setTitle("Default SendTo State");
		notificationSendToLevel.setShowExplain(true);
		notificationSendToLevel.setEncodedHelpDoc("Select the default setting for notifications once you click 'Send To'.");
		notificationSendToLevel.addItem(new DropDownItem(anyWaitSendToValue, anyWaitSendTo, "'" + anyWaitSendTo + "' is the default setting for notifications once you click 'Send To'."));
		notificationSendToLevel.addItem(new DropDownItem(authorWaitSendToValue, authorWaitSendTo, "'" + authorWaitSendTo + "' is the default setting for notifications once you click 'Send To'."));
		notificationSendToLevel.addItem(new DropDownItem(fileWaitSendToValue, fileWaitSendTo, "'" + fileWaitSendTo + "' is the default setting for notifications once you click 'Send To'."));
		notificationSendToLevel.addItem(new DropDownItem(pokeWaitSendToValue, pokeWaitSendTo, "'" + pokeWaitSendTo + "' is the default setting for notifications once you click 'Send To'."));
		notificationSendToLevel.setDefaultValue(Integer.toString(user.getNotificationPreferenceSendTo().getValue()));
		notificationPrefsForm.addInput(notificationSendToLevel);

		getCopied = new InputSelect<DropDownItem>();
		getCopied.setName("getCopied");
		getCopied.setTitle("Get Cc'd");
		getCopied.setShowExplain(true);
		getCopied.setEncodedHelpDoc("Allows you to receive copies of notifications on changes if you are the author of the review.");
		// "No" and "Yes" submit the integer values of REJECTED and DESIRED.
		getCopied.addItem(new DropDownItem(Integer.toString(User.CopyType.REJECTED.getValue()), "No", "Will not be cc'd on notifications."));
		getCopied.addItem(new DropDownItem(Integer.toString(User.CopyType.DESIRED.getValue()), "Yes", "Will be cc'd on notifications."));
		// Users with no stored copy preference are shown "No"; updateNotificationPrefs uses the
		// same fallback.
		User.CopyType copyPreference = user.getCopyPreference();
		if (copyPreference != null)
		{
			getCopied.setDefaultValue(Integer.toString(copyPreference.getValue()));
		}
		else
		{
			getCopied.setDefaultValue(Integer.toString(User.CopyType.REJECTED.getValue()));
		}
		notificationPrefsForm.addInput(getCopied);

		controller.addForm(notificationPrefsForm);

		SettingsFormTab notificationTab = new SettingsFormTab(NOTIFICATION_PREFS_TOKEN, "Notifications", "Notifications",
			new Form[]{notificationPrefsForm}, controller);
		// When email is disabled, the last tutorial line is wrapped in bold tags: "<b>Currently
		// your administrator has email notifications disabled.</b>"; when enabled, it is plain
		// text ending in "enabled.".
		boolean emailEnabled = engine.getSystemGlobals().isEmailEnabled();
		if (user.wantTutorials())
		{
			notificationTab.setTutorial(new String[]
				{
					"Email notifications can be sent to you when various events occur, such as reviews being created that require your attention.  The types of events that trigger notification can be configured below.",
					"",
					"Administrators have the option to disable email notifications, temporarily or permanently.  When disabled, you will receive no email notifications.",
					"",
					(emailEnabled ? "" : "<b>") + "Currently your administrator has email notifications " + (emailEnabled ? "enabled." : "disabled.</b>")
				});
		}

		// The email is locked only when the application does not perform authentication itself and
		// mapping is enabled in the system globals.
		if (!CollabConfig.instance.isCollaboratorAuthentication() && engine.getSystemGlobals().isLdapMappingEnabled())
		{
			String cannotChangeMessage = "Cannot change this field because you're using an external authentication system such as LDAP or Active Directory.  Contact your system administrator for assistance.";

			User currentUser = controller.getCurrentUser();
			// A missing current user counts as a non-administrator; an empty stored email stays
			// editable so that one can still be entered.
			if ((currentUser == null || !currentUser.isAdministrator()) && !Strings.isNullOrEmpty(email.getDefaultValue()))
			{
				email.setReadOnly(true);
				email.setEncodedSubtext(cannotChangeMessage);
			}
		}

		userPrefsTabControl.addTab(notificationTab);

	}

	protected void updateNotificationPrefs()
	{
		// A system administrator may not blank their email; the input is reset to the stored
		// address and the method returns before any other field is applied.
		if (user.isSystemAdministrator() && StringUtils.isEmpty(email.getValue()))
		{
			controller.appendError("System administrators cannot have a blank email, please supply a valid email address.");
			email.setValue(user.getEmail());
			return;
		}
		// The email is applied as submitted; this method performs no other check on its format.
		user.setEmail(email.getValue());
		// An unparseable value keeps the current preference; for example, "abc" yields the stored
		// level's value, and "2" yields 2.
		int preference = NumberUtils.parseInteger(notificationLevel.getValue(), user.getNotificationPreference().getValue());
		// This local variable shadows the notificationLevel field for the rest of the method; the
		// field is read on the line above, before the shadowing begins.
		User.NotificationLevel notificationLevel = User.NotificationLevel.fromValue(preference);
		user.setNotificationPreference(notificationLevel);

		// Users without a stored copy preference fall back to REJECTED, as in the form
		User.CopyType copyPreference = user.getCopyPreference();
		// Mirrors the form's default so that a missing preference and an unparseable submission
		// both resolve to REJECTED.
		int copyDefault = copyPreference != null ? copyPreference.getValue() : User.CopyType.REJECTED.getValue();
		user.setCopyPreference(User.CopyType.getEnumeration(NumberUtils.parseInteger(getCopied.getValue(), copyDefault)));

		// Parsed the same way as the level, with the user's current wait state as the fallback.
		int notificationWaitLevelPreference = NumberUtils.parseInteger(notificationWaitLevel.getValue(), user.getNotificationPreferenceWait().getValue());
		User.NotificationWaitSendToLevel userNotificationWaitLevel = User.NotificationWaitSendToLevel.fromValue(notificationWaitLevelPreference);
		user.setNotificationPreferenceWait(userNotificationWaitLevel);

		// Uses the same fallback pattern as the wait state, but reads the separate send-to input.
		int notificationSendToLevelPreference = NumberUtils.parseInteger(notificationSendToLevel.getValue(), user.getNotificationPreferenceSendTo().getValue());
		User.NotificationWaitSendToLevel userNotificationSendToLevel = User.NotificationWaitSendToLevel.fromValue(notificationSendToLevelPreference);
		user.setNotificationPreferenceSendTo(userNotificationSendToLevel);
	}

}
