/*
 * Assembles the user preferences page from per-area settings objects, each of which adds its own
 * tab to one shared TabControl. The expected order is: constructor, doInit to pick the edited user
 * and initialize every settings object, then createPreferences to build the tabs. After that,
 * doPageLoad dispatches a submitted tab's update by its token, and emitPageSpecificHeaders and
 * print write the output. The active tab index is static, so doPageLoad sets it and the next print
 * consumes it and resets it to 0.
 */
package com.welvitro.ccollab.preferenses.user;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.extjs.tab.AbstractTab;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 *
 * This is the class that puts it all together.  This class creates all the tabs, and handles
 * refreshing the page on submit, calling the proper form updates, etc.
 *
 */

public class UserPrefUtil {

	private static final String SUBMITTED_TAB_DOES_NOT_HAVE_TOKEN = "Submitted tab does not have token";
	private static final String NEEDS_ADMIN_PERMISSION_ERROR = "Only administrators can edit other users' preferences.  Shown below is your own preferences.";

	private Controller controller;
	private Engine engine;
	/**
	 * Passed only to the permissions tab when it is built.
	 */
	private boolean adminPage;

	private User user = null;
	
	//Preserve active tab index statically
	private static int activeTabIndex = 0;
	
	private TabControl userPrefsTabControl;
	private User currentUser;
	
	private AccountSettings accountSettings = null;
	private PermissionsSettings permissionsSettings = null;
	private NotificationSettings notificationSettings = null;
	private DisplaySettings displaySettings = null;
	private ReviewSubscriptionSettings reviewSubscriptionSettings = null;
	private FileSubscriptionSettings fileSubscriptionSettings = null;
	private TemplateSubscriptionSettings templateSubscriptionSettings = null;
	private RemoteAccountSettings remoteAccountSettings = null;

	public UserPrefUtil (Controller controller, boolean adminPage) {
		this.controller = controller;
		this.engine = controller.getEngine();
		this.adminPage = adminPage;

		currentUser = controller.getCurrentUser();

		userPrefsTabControl = new TabControl ("UsersPrefs");
	}


	/**
	 * With no user chosen yet, the edited user comes from the "userid" page-state value, which
	 * defaults to the current user's id. A non-administrator asking for someone else is shown
	 * their own preferences instead.
	 */
	private void loadUser () {
		if (user == null) {
			// Assigned before the try, so if the load itself throws, the swallowed exception
			// leaves the current user in place.
			user = currentUser;
			Integer userId = controller.getPageState ().registerPageStateInteger ("userid", user.getId());

			try {
				user = engine.loadEngineObjectById(User.class, userId);

				// Only admins can edit another's preferences.
				if (!user.equals (currentUser) && !currentUser.isAdministrator ()) {
					controller.appendError (NEEDS_ADMIN_PERMISSION_ERROR);
					user = currentUser;
				}
			}
			catch (Exception e) {}
		} else {
			// A user already loaded keeps its id registered in the page state.
			controller.getPageState().registerPageStateInteger("userid", user.getId());
		}
	}			

	/**
	 * Each settings object is created only if missing, so repeated doInit calls reuse the existing
	 * instances.
	 */
	private void createPageObjects () {

		if (accountSettings == null) {
			accountSettings = new AccountSettings ();
		}
		if (permissionsSettings == null) {
			permissionsSettings = new PermissionsSettings ();
		}
		if (notificationSettings == null) {
			notificationSettings = new NotificationSettings ();
		}
		if (displaySettings == null) {
			displaySettings = new DisplaySettings ();
		}
		if (reviewSubscriptionSettings == null) {
			reviewSubscriptionSettings = new ReviewSubscriptionSettings ();
		}
		if (fileSubscriptionSettings == null) {
			fileSubscriptionSettings = new FileSubscriptionSettings ();
		}
		if (templateSubscriptionSettings == null) {
			templateSubscriptionSettings = new TemplateSubscriptionSettings ();
		}		
		if (remoteAccountSettings == null) {
			remoteAccountSettings = new RemoteAccountSettings ();
		}

	}

	/**
	 * loadUser must run first, because each initialize receives the resolved user.
	 */
	public void doInit () {
		loadUser ();
		createPageObjects ();

		accountSettings.initialize (controller, user, currentUser);
		permissionsSettings.initialize (controller, user, currentUser);
		notificationSettings.initialize(controller, user);
		displaySettings.initialize(controller, user);
		reviewSubscriptionSettings.initialize (controller, user, currentUser);
		fileSubscriptionSettings.initialize (controller, user, currentUser);
		templateSubscriptionSettings.initialize(controller, user, currentUser);
		remoteAccountSettings.initialize (controller, user);
	}

    /**
     * Tabs are added in this order, which fixes the tab indexes that doPageLoad counts and stores
     * as the active tab. The template subscription tab also records its subscriptions and forms
     * here, which its later update and header output depend on.
     */
    public void createPreferences () {

	    //
        //	Create all the page preferences
        //
    	accountSettings.createAccountPrefs (userPrefsTabControl);
	    permissionsSettings.createPermissionsPrefs (userPrefsTabControl, adminPage);
	    notificationSettings.createNotificationPrefs (userPrefsTabControl);
	    displaySettings.createDisplayPrefs (userPrefsTabControl);
	    reviewSubscriptionSettings.createReviewSubscriptions (userPrefsTabControl);
	    fileSubscriptionSettings.createFileSubscriptions (userPrefsTabControl);
	    templateSubscriptionSettings.createTemplateSubscriptions (userPrefsTabControl);
	    remoteAccountSettings.createRemoteAccountPrefs (userPrefsTabControl);
    }

    // Assumes createPreferences was already called
    public void print (HtmlWriter out) throws IOException {

        //Set active tab, then reset the stored index for the next page
    	userPrefsTabControl.setActiveTabIndex(activeTabIndex);
    	
    	// Resetting right after use means the next page shows the first tab unless doPageLoad
    	// records a submitted one.
    	setActiveTab(0);

    	//Print the tabs
    	userPrefsTabControl.emit(out);

    }

    public void doPageLoad (boolean fillFormSuccessful) {

	    // Find the tab that was submitted
	    AbstractTab submittedTab = null;
	    List<AbstractTab> tabs = userPrefsTabControl.getTabs();
	    int tabIndex = 0;
	    
	    for (AbstractTab tab : tabs) {
	    	// Every tab is cast to SettingsFormTab, so a tab of any other type would throw
	    	// ClassCastException; only the first submitted tab counts.
	    	if (((SettingsFormTab)tab).wasSubmitted ()) {
	    		submittedTab = tab;
	    		break;
	    	}
	    	
	    	tabIndex++;
	    }

	    if (submittedTab != null) {
	        //
	        // Have the submitted tab do its update process, chosen by the tab's token.
	        //
	        if (fillFormSuccessful) {
			    // Updates run only when the form fill succeeded, but the submitted tab is still
			    // made active either way.
			    String submittedTabToken = submittedTab.getToken ();

	    		   if (!StringUtils.isBlank (submittedTabToken)) {
	    			   if ("accountPrefs".equals (submittedTabToken)) {
	    				   accountSettings.updateAccountTab ();
	    			   }
	    			   else if ("permissionsPrefs".equals (submittedTabToken)) {
	    				   permissionsSettings.updatePermissionsTab ();
	    			   }
	    			   else if ("notificationPrefs".equals (submittedTabToken)) {
	    				   notificationSettings.updateNotificationPrefs ();
	    				   // Notification changes are written through the account settings' user
	    				   // update as well.
	    				   accountSettings.updateUser ();
					    }
	    			   else if ("displayPrefs".equals (submittedTabToken)) {
	    				   displaySettings.updateDisplayPrefs ();
	    			   }
	    			   else if ("reviewSubscriptions".equals (submittedTabToken)) {
			               reviewSubscriptionSettings.updateReviewSubscriptionTab ();
	    			   }
	    			   else if ("fileSubscriptions".equals (submittedTabToken)) {
			               fileSubscriptionSettings.updateFileSubscriptionTab ();
	    			   }
	    			   else if (TemplateSubscriptionSettings.TEMPLATE_SUBSCRIPTIONS_TOKEN.equals (submittedTabToken)) {
			               templateSubscriptionSettings.updateTemplateSubscriptionTab ();
	    			   }
	    			   else if ("remoteAccounts".equals (submittedTabToken)) {
	    				   remoteAccountSettings.updateRemoteAccountPrefs ();
	    			   }

	    			   // Update Engine cache and regenerate the forms
			           if ( !controller.haveErrors ()) {
			              // Caches are purged and forms rebuilt only after an error-free update,
			              // so that the page shows the saved values.
			              engine.purgeCaches (true);
			              controller.formsRegenerate();
			           }
	           }
	           else {
	              // Every tab needs a token; a submitted tab without one is an error.
	              controller.appendError (SUBMITTED_TAB_DOES_NOT_HAVE_TOKEN);
	              // This early return also skips setting the active tab and the account page-load
	              // step.
	              return;
	           }
	        }
	        
	        //Set active tab
	        setActiveTab (tabIndex);        
			
	    }

    	// Runs on every load, whether or not any tab was submitted.
    	accountSettings.doPageLoad ();
    }


	/**
	 * Relies on createPreferences having run, since the template settings read the edit flag and
	 * combos it set. Each settings object writes its own script output.
	 */
	public void emitPageSpecificHeaders(HtmlWriter out) throws IOException {
		// Data needed by the subscription combo boxes
		templateSubscriptionSettings.emitPageSpecificHeaders(out);
		reviewSubscriptionSettings.emitPageSpecificHeaders(out);
	}

	/**
	 * The index is static, so it is shared by every instance of this class.
	 */
	private static void setActiveTab (int newActiveTabIndex) {
		activeTabIndex = newActiveTabIndex;
	}

}
