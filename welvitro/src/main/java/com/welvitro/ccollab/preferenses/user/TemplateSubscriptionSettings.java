/*
 * Builds the template-subscription tab of the user preferences page and applies its submissions.
 * The tab holds one form per existing template subscription of the edited user, plus a blank
 * creation form when editing is allowed. Call initialize first, then createTemplateSubscriptions.
 * That second call sets the edit flag, the subscription list and the form list, which
 * updateTemplateSubscriptionTab and emitPageSpecificHeaders both read later. Forms and
 * subscriptions are matched by position: each form's input names carry its index, and that index
 * selects the subscription the form edits.
 */
package com.welvitro.ccollab.preferenses.user;

import com.welvitro.ccollab.controllers.DataStoreWriter;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputCombo;
import com.welvitro.html.form.InputSubscriberRole;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemplateSubscriptionSettings {
	private static final String[] TEMPLATE_SUBSCRIPTIONS_TUTORIAL = {
			"Template-based subscriptions allow you to be automatically included in reviews having a particular template.",
			"Select the name of review template to which you would like to be subscribed.",
			"Select the role type to be added as when the review is created. Keep in mind that actual role names may vary depending on role configuration."};
	public static final String TEMPLATE_SUBSCRIPTIONS_TOKEN = "templateSubscriptions";

	private static final String TEMPLATE_SUBSCRIPTION_FORM_NAME = "templateSubscriptionForm";
	private static final String TEMPLATE_SUBSCRIPTION_ROLE_INPUT = "templateSubscriptionRole";
	private static final String TEMPLATE_SUBSCRIPTION_DELETE_BUTTON = "templateSubscriptionDelete";
	private static final String SUBSCRIPTION_UNKNOWN_USER_MESSAGE = "Unknown Collaborator username was specified.";
	private static final String SUBSCRIPTION_UNKNOWN_TEMPLATE_MESSAGE = "Unknown template was specified.";
	private static final String SUBSCRIPTION_ROLE_TITLE = "My Role";
	private static final String SUBSCRIPTION_TEMPLATE_INPUT = "subscriptionTemplate";
	private static final String SUBSCRIPTION_MULTIPLE_TEMPLATE_MESSAGE = "You already have a subscription for this template.";

	private static final String SUBSCRIPTIONS_ARE_READONLY = "Subscriptions are currently read-only and cannot be edited";
	private static final String TEMPLATE_FORM_TITLE = "Template Subscriptions";
	private static final String TEMPLATE_FORM_TOOLTIP = "Template Subscriptions";

	Controller controller;
	private Engine engine;
	private User user;
	private User currentUser;

	private boolean canEditSubscriptions;
	/**
	 * Same order as templateSubscriptionForms, so form n edits element n; the form at index size()
	 * is the blank creation form.
	 */
	private List<Subscription> templateSubscriptions;
	private List<Form> templateSubscriptionForms;
	/**
	 * Collects every template combo built across calls to createTemplateSubscription;
	 * emitPageSpecificHeaders registers all of them with the combo sync listener.
	 */
	private List<InputCombo<?>> templateCombos = new ArrayList<InputCombo<?>>();

	/**
	 * Must run before createTemplateSubscriptions, which reads engine, user and currentUser.
	 */
	public void initialize(Controller controller, User user, User currentUser) {
		this.controller = controller;
		this.engine = controller.getEngine();
		this.user = user;
		this.currentUser = currentUser;
	}

	/**
	 * Input names end in formIndex so updateTemplateSubscription can look them up again; for
	 * example, form 2 has inputs subscriptionTemplate2 and templateSubscriptionRole2. Reads
	 * canEditSubscriptions, so it must be called after createTemplateSubscriptions has set that
	 * flag.
	 */
	protected Form createTemplateSubscription(Subscription subscription, int formIndex, boolean readOnly) {
		Form form = new Form();

		InputCombo<ReviewTemplate> inputTemplate = new InputCombo<ReviewTemplate>();
		inputTemplate.setName(SUBSCRIPTION_TEMPLATE_INPUT + formIndex);
		inputTemplate.setTitle("Review Template");
		inputTemplate.setEncodedHelpDoc("Enter template name");
		inputTemplate.setValueRequired(true);
		inputTemplate.setHorizontalPadding(false);
		// Up to 1000 active templates are fetched here only to count them and choose the filtering
		// mode.
		List<ReviewTemplate> templates = engine.getReviewTemplatesList(Engine.ReviewTemplateActiveState.onlyActive, 1000);
		if (canEditSubscriptions) {
			inputTemplate.setDataStoreName("templateDataStoreName", "templateDisplayName", "templateId");
			// small template lists are filtered on the client, larger ones are queried from the server
			if (templates.size() <= 50) {
				inputTemplate.setBeforeQuery("SmartBear.util.comboQuerySubstringOnBreak");
			}
			// For example, 30 templates keep local filtering, while 80 switch the combo to
			// non-local querying.
			if (templates.size() > 50) {
				inputTemplate.setLocal(false);
			}
		}
		templateCombos.add(inputTemplate);
		form.addInput(inputTemplate);

		InputSubscriberRole inputSubscriberRole = new InputSubscriberRole();
		inputSubscriberRole.setName(TEMPLATE_SUBSCRIPTION_ROLE_INPUT + formIndex);
		inputSubscriberRole.setTitle(SUBSCRIPTION_ROLE_TITLE);
		inputSubscriberRole.setEncodedHelpDoc("Select the role to be added as when the review is created");
		form.addInput(inputSubscriberRole);

		// A null subscription means the blank creation form, which defaults to the reviewer role.
		if (subscription == null) {
			inputSubscriberRole.setDefaultValue(InputSubscriberRole.Roles.REVIEWER.getValue());
			if (readOnly) {
				form.setHasSubmit(false);
				form.setAllReadOnly();
			} else {
				form.setSubmitTitle("Create New");
			}
		} else {
			// The role's id is mapped back to the subscriber-role enumeration to preselect the
			// current role.
			inputSubscriberRole.setDefaultValue(InputSubscriberRole.Roles.getEnumerationByRoleId(subscription.getRole().getId()).getValue());
			ReviewTemplate subTemplate = subscription.getTemplate();
			if (subTemplate != null) {
				inputTemplate.setDefaultValue(subscription.getTemplate().getValue());
			}
			if (readOnly) {
				if (subTemplate != null) {
					// Read-only forms get no data store, because setDataStoreName runs only when
					// editing is allowed, so the subscribed template is added as an item directly.
					inputTemplate.addItem(subscription.getTemplate());
				}
				form.setHasSubmit(false);
				form.setAllReadOnly();
			} else {
				form.setSubmitTitle("Update");
				InputButton deleteButton = new InputButton();
				// updateTemplateSubscription recognises deletion by the submitted button equalling
				// "Delete", so this title and that check must stay in step.
				deleteButton.setTitle("Delete");
				deleteButton.setName(TEMPLATE_SUBSCRIPTION_DELETE_BUTTON + formIndex);
				form.addSubmit(deleteButton);
			}
		}

		return form;
	}

	protected void createTemplateSubscriptions(TabControl userPrefsTabControl) {
		// Administrators can always edit; other users can edit only when system-wide subscription
		// access is set to USER.
		canEditSubscriptions = (currentUser.isAdministrator()
				|| engine.getSystemGlobals().getSubscriptionsAccess() == SystemGlobals.SubscriptionsAccess.USER);
		boolean disabledSubscriptions = engine.getSystemGlobals().getSubscriptionsMode() == SystemGlobals.SubscriptionsMode.DISABLED;

		List<Subscription> subscriptions = engine.findSubscriptionsBySubscribedUser(user);
		templateSubscriptions = Subscription.getTemplateSubscriptions(subscriptions);

		templateSubscriptionForms = new ArrayList<Form>();
		for (Subscription subscription : templateSubscriptions) {
			// The list size is read before add, so the Nth subscription gets index N for both its
			// inputs and its form name.
			Form form = createTemplateSubscription(subscription, templateSubscriptionForms.size(), !canEditSubscriptions);
			form.setName(TEMPLATE_SUBSCRIPTION_FORM_NAME + templateSubscriptionForms.size());
			templateSubscriptionForms.add(form);
		}

		// The blank creation form comes last and exists only for editors, so its index equals
		// templateSubscriptions.size().
		if (canEditSubscriptions) {
			Form form = createTemplateSubscription(null, templateSubscriptionForms.size(), false);
			form.setName(TEMPLATE_SUBSCRIPTION_FORM_NAME + templateSubscriptionForms.size());
			templateSubscriptionForms.add(form);
		}

		for (Form f : templateSubscriptionForms) {
			controller.addForm(f);
		}

		List<String> tutorial = new ArrayList<String>();
		SettingsFormTab tab = new SettingsFormTab(TEMPLATE_SUBSCRIPTIONS_TOKEN,
		                                          TEMPLATE_FORM_TITLE, TEMPLATE_FORM_TOOLTIP,
		                                          templateSubscriptionForms.toArray(new Form[templateSubscriptionForms.size()]), controller);
		// The read-only and disabled notes are appended after the base text, each preceded by an
		// empty line as a separator.
		if (user.wantTutorials()) {
			tutorial.clear();
			tutorial.addAll(Arrays.asList(TEMPLATE_SUBSCRIPTIONS_TUTORIAL));
			if (!canEditSubscriptions) {
				tutorial.add("");
				tutorial.add(SUBSCRIPTIONS_ARE_READONLY);
			}
			if (disabledSubscriptions) {
				tutorial.add("");
				tutorial.add("Subscriptions are currently disabled and won't take effect");
			}
			tab.setTutorial(tutorial.toArray(new String[tutorial.size()]));
		}
		tab.setPrintAsLong(false);
		userPrefsTabControl.addTab(tab);
	}

	/**
	 * Returns true when a subscription other than the one being edited already uses the template.
	 * Example: editing subscription A on template T, where A is the only subscription for T, gives
	 * false; creating a new one (null) for T while A exists gives true.
	 */
	private boolean haveTemplateSubscription(Subscription editableSubscription, ReviewTemplate template) {
		for (Subscription currentSubscription : templateSubscriptions) {
			if ((editableSubscription != null && editableSubscription.equals(currentSubscription))
					|| CompareUtils.compareObjects(template, currentSubscription.getTemplate()) != 0) {
				continue;
			}

			return true;
		}

		return false;
	}

	private void updateTemplateSubscription(Form form, Subscription subscription, int formIndex) {
		// Deletion needs both an existing subscription and the Delete button; the creation form
		// falls through to validation instead.
		if (subscription != null && "Delete".equals(form.getSubmittedButton())) {
			subscription.delete();
			controller.appendMessage("Your subscription was deleted.");

		} else {
			InputSubscriberRole inputRole = (InputSubscriberRole) form.getInputByName(TEMPLATE_SUBSCRIPTION_ROLE_INPUT + formIndex);
			Role role = inputRole.getRole(engine);
			InputCombo<?> inputTemplate = (InputCombo<?>) form.getInputByName(SUBSCRIPTION_TEMPLATE_INPUT + formIndex);
			// A template value that cannot be parsed becomes id -1 before the lookup.
			ReviewTemplate template = engine.loadEngineObjectById(ReviewTemplate.class, NumberUtils.parseInteger(inputTemplate.getValue(), -1));
			// The checks run in order: unknown user, unknown template, then duplicate. Only when
			// all three pass is a subscription created or changed.
			if (user == null) {
				controller.appendError(SUBSCRIPTION_UNKNOWN_USER_MESSAGE);

			} else if (template == null) {
				controller.appendError(SUBSCRIPTION_UNKNOWN_TEMPLATE_MESSAGE);

			} else if (haveTemplateSubscription(subscription, template)) {
				controller.appendError(SUBSCRIPTION_MULTIPLE_TEMPLATE_MESSAGE);

			} else if (subscription == null) {
				// Only the template target is set; the other target arguments are null.
				engine.subscriptionCreate(user, null, role, null, null, template);
				controller.appendMessage("Your subscription was created.");

			} else {
				subscription.setRole(role);
				subscription.setTemplate(template);
				controller.appendMessage("Your subscription was updated.");
			}
		}
	}

	public void updateTemplateSubscriptionTab() {
		// Read-only users have no editable forms, so submissions are ignored.
		if (!canEditSubscriptions) {
			return;
		}

		int i = 0;
		for (Form form : templateSubscriptionForms) {
			if (form.wasSubmitted()) {
				// An index past the end of the subscription list belongs to the blank creation
				// form, so the subscription is null. Only the first submitted form is processed.
				Subscription subscription = (i < templateSubscriptions.size()) ? templateSubscriptions.get(i) : null;
				updateTemplateSubscription(form, subscription, i);
				break;
			}
			i++;
		}
	}

	private void emitTemplateDataStore(HtmlWriter out) throws IOException {
		ArrayList<ReviewTemplate> forcedTemplates = new ArrayList<ReviewTemplate>();
		// The templates of existing subscriptions are passed as forced entries, together with the
		// active-template list, to the data store writer.
		for (Subscription subscription : templateSubscriptions) {
			ReviewTemplate template = subscription.getTemplate();
			if (template != null) {
				forcedTemplates.add(template);
			}
		}

		List<ReviewTemplate> templates = engine.getReviewTemplatesList(Engine.ReviewTemplateActiveState.onlyActive, 1000);
		DataStoreWriter.printTemplateDataStore(getClass(),
		                                       out,
		                                       templates,
		                                       forcedTemplates
		);
	}

	public void emitPageSpecificHeaders(HtmlWriter out) throws IOException {
		out.printJavaScriptStart();
		// The data store is written only for editors, matching the data store name set on the
		// combos in createTemplateSubscription. The sync listener below is emitted in every case.
		if (canEditSubscriptions) {
			emitTemplateDataStore(out);
		}
		DataStoreWriter.emitComboBoxSyncListener(out, TEMPLATE_SUBSCRIPTIONS_TOKEN, templateCombos);
		out.printJavaScriptEnd();
	}	
}
