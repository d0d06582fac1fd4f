/*
 * Builds a "File Subscriptions" settings tab for the viewed user. It shows one form per existing
 * file-pattern subscription and, when editing is allowed, a final blank form for creating a new
 * one. When a form is submitted, it deletes, creates or updates the matching subscription.
 * createFileSubscriptions must run before updateFileSubscriptionTab, because it fills the edit
 * flag and the two parallel lists that the update reads. The form at index i pairs with the
 * subscription at index i, and an index equal to the subscription count means the creation form.
 * Each input name carries the form's index so that forms on the same page never share a name.
 */
package com.welvitro.ccollab.preferenses.user;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputSubscriberRole;
import com.welvitro.html.form.InputText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileSubscriptionSettings
{
	/**
	 * The form index is appended to this name, so the first form is "fileSubscriptionForm0" and
	 * the next "fileSubscriptionForm1".
	 */
	private static final String FILE_SUBSCRIPTION_FORM_NAME = "fileSubscriptionForm";
	private static final String FILE_SUBSCRIPTION_ROLE_INPUT = "fileSubscriptionRole";
	private static final String FILE_SUBSCRIPTION_DELETE_BUTTON = "fileSubscriptionDelete";

	private static final String SUBSCRIPTION_ROLE_TITLE = "My Role";
	private static final String SUBSCRIPTION_PATTERN_INPUT = "subscriptionPattern";
	private static final String SUBSCRIPTION_INVALID_PATTERN_MESSAGE = "You must specify a valid expression for matching files included in a review. " +
			"\"**\" and \"*\" can be used as wildcard patterns.";

	/**
	 * Shown only to users who want tutorials; createFileSubscriptions appends notes for read-only
	 * or disabled subscriptions after these lines.
	 */
	private static final String[] FILE_SUBSCRIPTIONS_TUTORIAL =
		{
			"Added files subscriptions allow you to be automatically included in reviews where particular files are under review.",
			"Select an <a href='http://ant.apache.org/manual/dirtasks.html#patterns'>Ant-style expression</a> as the pattern to match the file(s) of interest. Ant-style expressions can include \"*\" to match " +
					"any substring within a given directory, or \"**\" to match any substring of any length, ignoring directory separators.",
			"If possible, avoid beginning the pattern with wildcard characters as it can significantly decrease the performance of subscription processing.",
			"Select the role type to be added as when the review is created. Keep in mind that actual role names may vary depending on role configuration."
		};

	public static final String FILE_SUBSCRIPTIONS_TOKEN = "fileSubscriptions";

	Controller controller;
	private Engine engine;
	private User user;
	/**
	 * user is the person whose subscriptions are listed and changed; currentUser is the person
	 * acting, and only the latter's administrator status decides edit rights.
	 */
	private User currentUser;
	/**
	 * Set in createFileSubscriptions; until then it is false, so updateFileSubscriptionTab does
	 * nothing.
	 */
	private boolean canEditSubscriptions;

	/**
	 * Parallel to fileSubscriptionForms: the subscription at index i belongs to the form at index
	 * i, and the forms list may hold one extra creation form at the end.
	 */
	private List<Subscription> fileSubscriptions;
	private List<Form> fileSubscriptionForms;

	public FileSubscriptionSettings()
	{
	}

	/**
	 * Must be called before any other method; the engine is taken from the controller and reused
	 * for every lookup and creation.
	 */
	public void initialize(Controller controller, User user, User currentUser)
	{
		this.controller = controller;
		this.engine = controller.getEngine();
		this.user = user;
		this.currentUser = currentUser;
	}

	/**
	 * creates an HTML form for a file pattern subscription.
	 * @param subscription subscription to use as default values,
	 * @param idx form to be created will have an ID of inputSuffix + idx
	 * @param readOnly if set as read-only
	 * @return re-usable form component for file subscriptions
	 */
	protected Form createFileSubscription(Subscription subscription, int idx, boolean readOnly)
	{
		Form result = new Form();

		// Ant-style pattern to match the file(s) of interest.  "**" and "*" may be used.
		InputText sub = new InputText();
		sub.setName(SUBSCRIPTION_PATTERN_INPUT + idx);
		sub.setTitle("File Pattern");
		sub.setEncodedHelpDoc("Enter a pattern to match files added in a review.  Ant-style wildcard expressions \"*\" and \"**\" are supported.");
		sub.setMaxLength(255);
		result.addInput(sub);

		// Select the role type to be added as when the review is created
		InputSubscriberRole subRole = new InputSubscriberRole();
		subRole.setName(FILE_SUBSCRIPTION_ROLE_INPUT + idx);
		subRole.setTitle(SUBSCRIPTION_ROLE_TITLE);
		subRole.setEncodedHelpDoc("Select the role to be added as when the review is created");
		result.addInput(subRole);

		// A null subscription yields the blank creation form, with the role preset to reviewer and
		// an empty pattern.
		if (subscription == null)
		{
			subRole.setDefaultValue(InputSubscriberRole.Roles.REVIEWER.getValue());
			if (readOnly)
			{
				result.setHasSubmit(false);
				result.setAllReadOnly();
			} else
			{
				result.setSubmitTitle("Create New");
			}
		}
		else
		{
			// Converts the stored role's id into the selector's enumeration value so that the
			// saved role is preselected.
			subRole.setDefaultValue(InputSubscriberRole.Roles.getEnumerationByRoleId(subscription.getRole().getId()).getValue());
			sub.setDefaultValue(subscription.getFilePattern());

			if (readOnly)
			{
				result.setHasSubmit(false);
				result.setAllReadOnly();
			} else
			{
				result.setSubmitTitle("Update");
				// updateFileSubscription recognises deletion by comparing the submitted button
				// with "Delete", the same text as this title, so the two must stay in step.
				InputButton del = new InputButton();
				del.setTitle("Delete");
				del.setName(FILE_SUBSCRIPTION_DELETE_BUTTON + idx);
				result.addSubmit(del);
			}
		}

		return result;
	}

	public void createFileSubscriptions(TabControl userPrefsTabControl)
	{
		// Editing is allowed for administrators, or for anyone when the system-wide subscription
		// access is set to USER.
		canEditSubscriptions =
			currentUser.isAdministrator() ||
			engine.getSystemGlobals().getSubscriptionsAccess() == SystemGlobals.SubscriptionsAccess.USER;

		boolean disabledSubscriptions =
			(engine.getSystemGlobals().getSubscriptionsMode() == SystemGlobals.SubscriptionsMode.DISABLED);

		List<Subscription> subscriptions = engine.findSubscriptionsBySubscribedUser(user);
		// Only file-pattern subscriptions are kept, and their order here fixes each form's index.
		fileSubscriptions = Subscription.getFileSubscriptions(subscriptions);
		fileSubscriptionForms = new ArrayList<Form>();

		for (Subscription subscription : fileSubscriptions)
		{
			// The index is the list size before the add, so with two subscriptions the forms get 0
			// and 1 and the creation form gets 2.
			Form form = createFileSubscription(subscription, fileSubscriptionForms.size(), !canEditSubscriptions);
			form.setName(FILE_SUBSCRIPTION_FORM_NAME + fileSubscriptionForms.size());
			fileSubscriptionForms.add(form);
		}

		// The creation form is added last, and only when editing is allowed, so its index always
		// equals fileSubscriptions.size().
		if (canEditSubscriptions)
		{
			Form form = createFileSubscription(null, fileSubscriptionForms.size(), false);
			form.setName(FILE_SUBSCRIPTION_FORM_NAME + fileSubscriptionForms.size());
			fileSubscriptionForms.add(form);
		}

		for (Form f : fileSubscriptionForms)
		{
			controller.addForm(f);
		}

		List<String> tutorial = new ArrayList<String>();

		SettingsFormTab tab = new SettingsFormTab(FILE_SUBSCRIPTIONS_TOKEN, "File Subscriptions", "File Subscriptions", fileSubscriptionForms.toArray(new Form[fileSubscriptionForms.size()]), controller);
		
		if (user.wantTutorials())
		{
			tutorial.clear();
			tutorial.addAll(Arrays.asList(FILE_SUBSCRIPTIONS_TUTORIAL));
				
			// The read-only and disabled notes are each preceded by an empty entry, which
			// separates them from the tutorial text above.
			if (!canEditSubscriptions)
			{
				tutorial.add("");
				tutorial.add("Subscriptions are currently read-only and cannot be edited");
			}
	
			if (disabledSubscriptions)
			{
				tutorial.add("");
				tutorial.add("Subscriptions are currently disabled and won't take effect");
			}
			tab.setTutorial(tutorial.toArray(new String[tutorial.size()]));
		}
			
		tab.setPrintAsLong(false);
		userPrefsTabControl.addTab(tab);
	}

	private void updateFileSubscription(Form form, Subscription subscription, int idx)
	{
		// Only an existing subscription can be deleted; the creation form has no Delete button and
		// always takes the create path.
		if (subscription != null && "Delete".equals(form.getSubmittedButton()))
		{
			subscription.delete();
			controller.appendMessage("Your subscription was deleted.");
		} else
		{
			InputSubscriberRole inputRole = (InputSubscriberRole)form.getInputByName(FILE_SUBSCRIPTION_ROLE_INPUT + idx);
			InputText inputPattern = (InputText)form.getInputByName(SUBSCRIPTION_PATTERN_INPUT + idx);

			String filePattern = inputPattern.getValue();
			// A blank or whitespace-only pattern is rejected with an error and nothing changes; a
			// valid pattern is stored as typed, without trimming.
			if (filePattern.trim().length() == 0)
			{
				controller.appendError(SUBSCRIPTION_INVALID_PATTERN_MESSAGE);
			} else if (subscription == null)
			{
				// Creates a subscription for the viewed user, not the acting user, using the
				// chosen role and the pattern.
				engine.subscriptionCreate(user, null, inputRole.getRole(engine), null, filePattern, null);
				controller.appendMessage("Your subscription was created.");
			} else
			{
				subscription.setRole(inputRole.getRole(engine));
				subscription.setFilePattern(filePattern);
				controller.appendMessage("Your subscription was updated.");
			}
		}
	}

	/**
	 * Only the first submitted form is handled; the loop counter reproduces the index that
	 * createFileSubscriptions gave each form.
	 */
	public void updateFileSubscriptionTab()
	{
		if (canEditSubscriptions)
		{
			int i = 0;
			for (Form form : fileSubscriptionForms)
			{
				if (form.wasSubmitted())
				{
					// An index past the subscription list means the creation form; for example,
					// with two subscriptions, index 2 gives null and a new subscription is
					// created.
					Subscription subscription = i < fileSubscriptions.size() ? fileSubscriptions.get(i) : null;
					updateFileSubscription(form, subscription, i);
					break;
				}
				i++;
			}
		}
	}
}
