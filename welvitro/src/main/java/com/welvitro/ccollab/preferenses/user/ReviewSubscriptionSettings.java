/*
 * Builds the "Review Subscriptions" tab: one form per author-based subscription of the shown user,
 * plus an empty "Create New" form when editing is allowed. It applies whichever form was submitted
 * and writes the JavaScript that feeds and syncs the author combo boxes. createReviewSubscriptions
 * must run before updateReviewSubscriptionTab and emitPageSpecificHeaders, because it sets
 * canEditSubscriptions, reviewSubscriptions and reviewSubscriptionForms. Form k is tied to
 * reviewSubscriptions element k both by list position and by the index k appended to its input
 * names. userCombos collects every author combo built, so the sync listener covers them all.
 */
package com.welvitro.ccollab.preferenses.user;

import com.welvitro.ccollab.controllers.DataStoreWriter;
import com.welvitro.ccollab.datamodel.Engine;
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

public class ReviewSubscriptionSettings {

    private static final String[] REVIEW_SUBSCRIPTIONS_TUTORIAL = new String[]{
            "Author-based subscriptions allow you to be automatically included in reviews where a given user is an author.",
            "Select the login name of the user to whose reviews you would like to be subscribed.",
            "If no authors are selected for a given review, the subscription will use the name of the review creator instead.",
            "Select the role type to be added as when the review is created. Keep in mind that actual role names may vary depending on role configuration.",
    };
    public static final String REVIEW_SUBSCRIPTIONS_TOKEN = "reviewSubscriptions";
    private static final String REVIEW_SUBSCRIPTION_FORM_NAME = "reviewSubscriptionForm";
    private static final String REVIEW_SUBSCRIPTION_ROLE_INPUT = "reviewSubscriptionRole";
    private static final String REVIEW_SUBSCRIPTION_DELETE_BUTTON = "reviewSubscriptionsDelete";
    private static final String SUBSCRIPTION_CREATOR_INPUT = "subscriptionCreator";
    private static final String SUBSCRIPTION_SAME_USER_MESSAGE = "You cannot subscribe to yourself.";
    private static final String SUBSCRIPTION_MULTIPLE_AUTHOR_MESSAGE = "You already have a subscription for this author.";
    private static final String SUBSCRIPTION_ROLE_TITLE = "My Role";
    private static final String SUBSCRIPTION_UNKNOWN_USER_MESSAGE = "Unknown Collaborator username was specified.";
    Controller controller;
    private Engine engine;
    private User user;
    private User currentUser;

    /**
     * Set in createReviewSubscriptions and false until then, so updateReviewSubscriptionTab and
     * emitUserDataStore do nothing before the tab is built.
     */
    private boolean canEditSubscriptions;
    private List<Subscription> reviewSubscriptions;
    private List<Form> reviewSubscriptionForms;

    /**
     * Every author combo built is appended here and the list is never cleared, so all of them
     * reach the combo sync listener.
     */
    private List<InputCombo<?>> userCombos = new ArrayList<InputCombo<?>>();

    /**
     * user is whose subscriptions are shown and changed; currentUser only decides, through its
     * administrator flag, whether editing is allowed.
     */
    public void initialize(Controller controller, User user, User currentUser) {
        this.controller = controller;
        this.engine = controller.getEngine();
        this.user = user;
        this.currentUser = currentUser;
    }

    /**
     * formIndex suffixes the author and role input names (and the delete button), which
     * updateReviewSubscription rebuilds with the same index to read them back.
     */
    protected Form createReviewSubscription(Subscription subscription, int formIndex, boolean readOnly) {
        Form form = new Form();

        // Author
        InputCombo<User> inputUser = new InputCombo<User>();
        inputUser.setName(SUBSCRIPTION_CREATOR_INPUT + formIndex);
        inputUser.setTitle("Review Author");
        inputUser.setEncodedHelpDoc("Enter the login name of the user to whose reviews you want to subscribe");
        inputUser.setValueRequired(true);
        inputUser.setHorizontalPadding(false);

        // The candidate user list is fetched only to choose the combo mode: at most 50 users
        // filter locally with the substring query hook, while 51 or more switch the combo to
        // non-local. Neither applies when editing is not allowed.
        List<User> users = engine.usersPossibleReviewParticipants(null);
        if (canEditSubscriptions) {
            inputUser.setDataStoreName("userDataStoreName", "userDisplayName", "userId");

            if (users.size() <= 50) {
                inputUser.setBeforeQuery("SmartBear.util.comboQuerySubstringOnBreak");
            }

            if (users.size() > 50) {
                inputUser.setLocal(false);
            }
        }

        // Added even when read-only, so the sync listener emitted later also covers read-only
        // combos.
        userCombos.add(inputUser);
        form.addInput(inputUser);

        // Role
        InputSubscriberRole inputSubscriberRole = new InputSubscriberRole();
        inputSubscriberRole.setName(REVIEW_SUBSCRIPTION_ROLE_INPUT + formIndex);
        inputSubscriberRole.setTitle(SUBSCRIPTION_ROLE_TITLE);
        inputSubscriberRole.setEncodedHelpDoc("Select the role to be added as when the review is created");
        form.addInput(inputSubscriberRole);

        if (subscription == null) {
            // New subscriptions default to the reviewer role.
            inputSubscriberRole.setDefaultValue(InputSubscriberRole.Roles.REVIEWER.getValue());
            if (readOnly) {
                form.setHasSubmit(false);
                form.setAllReadOnly();
            } else {
                form.setSubmitTitle("Create New");
            }
        } else {
            // The stored role id is mapped back to the role enumeration to preselect the matching
            // option.
            inputSubscriberRole.setDefaultValue(InputSubscriberRole.Roles.getEnumerationByRoleId(subscription.getRole().getId()).getValue());
            User subAuthor = subscription.getAuthor();
            if (subAuthor != null) {
                inputUser.setDefaultValue(subscription.getAuthor().getValue());
            }
            if (readOnly) {
                if (subAuthor != null) {
                    // A read-only combo has no data store attached, so the current author is added
                    // as its single item for the default value to resolve.
                    inputUser.addItem(subscription.getAuthor());
                }
                form.setHasSubmit(false);
                form.setAllReadOnly();
            } else {
                form.setSubmitTitle("Update");
                InputButton deleteButton = new InputButton();
                deleteButton.setTitle("Delete");
                // The button title "Delete" is what updateReviewSubscription compares against to
                // tell deletion from an update.
                deleteButton.setName(REVIEW_SUBSCRIPTION_DELETE_BUTTON + formIndex);
                form.addSubmit(deleteButton);
            }
        }
        return form;
    }

    /**
     * The author combos get a data store only when editing is allowed; otherwise every form is
     * read-only and no "Create New" form is added.
     */
    public void createReviewSubscriptions(TabControl userPrefsTabControl) {
        // Determine read-only flag
        canEditSubscriptions = currentUser.isAdministrator() || engine.getSystemGlobals().getSubscriptionsAccess() == SystemGlobals.SubscriptionsAccess.USER;
        boolean disabledSubscriptions = (engine.getSystemGlobals().getSubscriptionsMode() == SystemGlobals.SubscriptionsMode.DISABLED);

        // Create forms for user
        List<Subscription> subscriptions = engine.findSubscriptionsBySubscribedUser(user);
        // Only author-based subscriptions get forms; other subscriptions of the user are left out
        // of this tab.
        reviewSubscriptions = Subscription.getAuthorSubscriptions(subscriptions);
        reviewSubscriptionForms = new ArrayList<Form>();
        for (Subscription subscription : reviewSubscriptions) {
            // The index is the list size before adding, so with two subscriptions they get forms
            // reviewSubscriptionForm0 and reviewSubscriptionForm1, and the new form becomes
            // reviewSubscriptionForm2.
            Form form = createReviewSubscription(subscription, reviewSubscriptionForms.size(), !canEditSubscriptions);
            form.setName(REVIEW_SUBSCRIPTION_FORM_NAME + reviewSubscriptionForms.size());
            reviewSubscriptionForms.add(form);
        }

        // add a new one
        if (canEditSubscriptions) {
            Form form = createReviewSubscription(null, reviewSubscriptionForms.size(), false);
            form.setName(REVIEW_SUBSCRIPTION_FORM_NAME + reviewSubscriptionForms.size());
            reviewSubscriptionForms.add(form);
        }

        for (Form f : reviewSubscriptionForms) {
            controller.addForm(f);
        }

        // Extra notes are appended after an empty string, which separates them from the standard
        // tutorial lines.
        List<String> tutorial = new ArrayList<String>();
        SettingsFormTab tab = new SettingsFormTab(REVIEW_SUBSCRIPTIONS_TOKEN, "Review Subscriptions", "Review Subscriptions",
                reviewSubscriptionForms.toArray(new Form[reviewSubscriptionForms.size()]), controller);

        if (user.wantTutorials()) {
            tutorial.addAll(Arrays.asList(REVIEW_SUBSCRIPTIONS_TUTORIAL));
            if (!canEditSubscriptions) {
                tutorial.add("");
                tutorial.add("Subscriptions are currently read-only and cannot be edited");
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
     * Returns whether or not we already have a subscription to this author
     */
    private boolean haveAuthorSubscription(User author) {
        for (Subscription subscription : reviewSubscriptions) {
            if (CompareUtils.compareObjects(author, subscription.getAuthor()) == 0) {
                // We already have this subscription
                return true;
            }
        }
        return false;
    }

    /**
     * Deletion happens only for an existing subscription whose "Delete" button was pressed.
     * Otherwise the author id is parsed, with -1 when unparseable, and loaded. When either user or
     * author is null, the unknown-user error is reported and nothing is changed.
     */
    private void updateReviewSubscription(Form form, Subscription subscription, int formIndex) {
        if (subscription != null && "Delete".equals(form.getSubmittedButton())) {
            subscription.delete();
            controller.appendMessage("Your subscription was deleted.");
        } else // Update/New Subscription
        {
            // Get the role and author input
            InputSubscriberRole inputRole = (InputSubscriberRole) form.getInputByName(REVIEW_SUBSCRIPTION_ROLE_INPUT + formIndex);

            InputCombo<?> inputAuthor = (InputCombo<?>) form.getInputByName(SUBSCRIPTION_CREATOR_INPUT + formIndex);
            User author = engine.loadEngineObjectById(User.class, NumberUtils.parseInteger(inputAuthor.getValue(), -1));

            if (user != null && author != null) {
                // check for Self Subscription
                if (user.equals(author)) {
                    controller.appendError(SUBSCRIPTION_SAME_USER_MESSAGE);
                } else if (subscription == null) {
                    // Check for Duplicate Subscription
                    if (haveAuthorSubscription(author)) {
                        controller.appendError(SUBSCRIPTION_MULTIPLE_AUTHOR_MESSAGE);
                    } else // Create a new subscription
                    {
                        engine.subscriptionCreate(user, null, inputRole.getRole(engine), author, null, null);
                        controller.appendMessage("Your subscription was created.");
                    }
                } else {
                    subscription.setRole(inputRole.getRole(engine));
                    subscription.setAuthor(author);
                    controller.appendMessage("Your subscription was updated.");
                }
            } else {
                controller.appendError(SUBSCRIPTION_UNKNOWN_USER_MESSAGE);
            }
        }
    }

    /**
     * Only the first submitted form is handled before returning; its position picks the paired
     * subscription, and the trailing "Create New" form, whose index equals the subscription count,
     * gets null.
     */
    public void updateReviewSubscriptionTab() {
        if (canEditSubscriptions) {
            int i = 0;
            for (Form form : reviewSubscriptionForms) {
                if (form.wasSubmitted()) {
                    Subscription subscription = i < reviewSubscriptions.size() ? reviewSubscriptions.get(i) : null;
                    updateReviewSubscription(form, subscription, i);
                    return;
                }
                ++i;
            }
        }
    }

    public void emitPageSpecificHeaders(HtmlWriter out) throws IOException {
        out.printJavaScriptStart();
        // The user data store is written only when the combos were bound to it, which happens only
        // when editing is allowed.
        if (canEditSubscriptions) {
            emitUserDataStore(out);
        }
        DataStoreWriter.emitComboBoxSyncListener(out, REVIEW_SUBSCRIPTIONS_TOKEN, userCombos);
        out.printJavaScriptEnd();
    }

    /**
     * The authors of current subscriptions are collected, skipping null ones, and passed as forced
     * users alongside the full list of possible review participants.
     */
    private void emitUserDataStore(HtmlWriter out) throws IOException {
        List<User> forcedUsers = new ArrayList<User>();
        for (Subscription subscription : reviewSubscriptions) {
            User author = subscription.getAuthor();
            if (author != null) {
                forcedUsers.add(author);
            }
        }

        List<User> users = engine.usersPossibleReviewParticipants(null);

        DataStoreWriter.printUserDataStore(getClass(), out, users, forcedUsers);
    }
}
