/*
 * Builds and runs an edit page for one group. The page covers the group's general settings, its
 * admins, child groups, member users and allowed review templates, and three kinds of group
 * subscriptions: by review author, by file pattern and by review template. The controller calls
 * the methods in order. First, getPageTitle or doInit loads the group from the "groupid"
 * page-state value, and doInit builds the tab control and registers every form. Next, doPageLoad
 * applies either a normal form submit or an asynchronous panel request. Last, print writes either
 * the whole tab control or only the fragment that the asynchronous request asked for. Fields carry
 * state between these calls: the loaded group, the input objects, the collapsed subscription lists
 * (whose positions match the subscription form indexes) and the JSON model of the current
 * asynchronous request, which the paged panels' callbacks read.
 */
package com.welvitro.ccollab.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.GroupDescriptionData;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.ReviewTemplateData;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.UserData;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.subscription.FileGroupSubscriptions;
import com.welvitro.ccollab.datamodel.subscription.GroupSubscriptions;
import com.welvitro.ccollab.datamodel.subscription.ReviewGroupSubscriptions;
import com.welvitro.ccollab.datamodel.subscription.TemplateGroupSubscriptions;
import com.welvitro.ccollab.forms.NewGroupForm;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.collections.Pair;
import com.welvitro.collections.Triplet;
import com.welvitro.database.CriteriaFilter;
import com.welvitro.extjs.tab.AbstractTab;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.ILabelProvider;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputCombo;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputMultiSelectTwoPaginationModel;
import com.welvitro.html.form.InputMultiSelectTwoPaginationPanel;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputSubscriberRole;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.subscription.SubscriptionConsts;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.WelvitroUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds per-request page state, so each instance is bound to one controller, its engine and its
 * current user. Every callback built in the panel methods is an anonymous class that reads this
 * instance's fields (group, model, currentUser) when it runs, not when it is created. That is why
 * doPageLoad must assign model before calling a panel's add or remove action.
 */
public class GroupUtils {
    private static final Log LOG = LogFactory.getLog(GroupUtils.class);

    /**
     * Name given to both the tab control made in the constructor and the one rebuilt in doInit.
     */
    public static final String GROUP_TAB_CONTROL_NAME = "tabControlGroupName";
    private static final String GROUP_GENERAL_TAB_TOKEN = "groupGeneralTabToken";
    private static final String GROUP_GENERAL_TAB_TITLE = "General";
    private static final String GROUP_GENERAL_TAB_TOOLTIP = "This tab allows changing of general data of current group";

    private static final String ONLY_ADMIN_CAN_EDIT_GROUP = "You must be an Administrator or a Group Administrator to edit a Group";

    private static final String ONLY_ADMIN_CAN_REMOVE_GROUP_ADMIN = "Only a (full) Administrator can remove the last Group Administrator";

    private static final String GROUP_WAS_CREATED_BY_SYNC_PROCESS =
        "This group was originally created by a sync process. Changes made below may be overwritten the next " +
        "time the sync process runs.";
    private static final String GROUP_WAS_CREATED_BY_REMOTE_SYSTEM =
        "This group was created by a sync process with a remote system. Changes made to this group may be overwritten " +
        "the next time the sync process runs.";

    /**
     * The user label provider appends this to a user's label when the user is not enabled, giving
     * for example "Display (login) [disabled]".
     */
    private static final String DISABLED_SUFFIX = " [disabled]";

    /**
     * The resting value of activeTabIndex. print passes activeTabIndex to the tab control and then
     * resets it to this value, so a later render with no submit opens the tab at position zero.
     * That is the general tab, which createTabs adds first.
     */
    private static final int INVALID_INDEX = 0;
    /**
     * Page size for every paged panel. The in-memory list callbacks slice at most this many items,
     * the database queries are limited to it, and each panel constructor receives it too.
     */
    public static final int ITEMS_PER_PAGE = 100;

    private Controller controller;
    private Engine engine;
    private User currentUser;

    private GroupDescription group;

    /**
     * Titles of the pull-request remote systems linked to a remote-synced group, filled by
     * loadRemoteSystemSyncedGroupRepos and shown read-only in the general tab. Because it is a
     * set, loading the same group again in one instance does not duplicate titles.
     */
    private Set<String> remoteSystemSyncedGroupRepos = new HashSet<String>();
    /**
     * Set only for remote-synced groups, from the engine's isParentGroupForRemoteSystem check.
     * When true, createTabGeneral still shows the review template section for such a group.
     */
    private boolean isParentGroupForRemoteSystem = false;

    /**
     * Computed in doInit. It decides whether existing subscription forms are editable, whether
     * each subscription tab gets a blank create form, whether combos get data stores, and whether
     * doPageLoad applies subscription submits at all.
     */
    private boolean canEditSubscriptions;
    private List<String>reviewGroupSubscriptionsTutorial;
    private List<String> fileGroupSubscriptionsTutorial;
    private List<String>templateGroupSubscriptionsTutorial;

    /**
     * Collapsed subscription entries, one per form. Entry i matches the form and inputs whose
     * names end in i. The update and delete paths rely on this when they look an entry up by
     * formIndex. Each tab builder clears and refills its list.
     */
    private List<ReviewGroupSubscriptions> collapsedReviewGroupSubscriptions = new ArrayList<ReviewGroupSubscriptions>();
    private List<FileGroupSubscriptions> collapsedFileGroupSubscriptions = new ArrayList<FileGroupSubscriptions>();
    private List<TemplateGroupSubscriptions> collapsedTemplateGroupSubscriptions = new ArrayList<TemplateGroupSubscriptions>();

    /**
     * Forms of each subscription tab in the same order as the collapsed entries, plus a trailing
     * create form when editing is allowed. doPageLoad scans them to find the submitted one.
     */
    private List<Form> reviewSubscriptionForms;
    private List<Form> fileSubscriptionForms;
    private List<Form> templateSubscriptionForms;

    /**
     * Combos collected while the subscription forms are built, later handed to
     * emitComboBoxSyncListeners together with their tab tokens.
     */
    private List<InputCombo<?>> userCombos = new ArrayList<InputCombo<?>>();
    private List<InputCombo<?>> templateCombos = new ArrayList<InputCombo<?>>();

    private TabControl groupPrefsTabControl;
    /**
     * Index of the tab submitted in this request, set by doPageLoad and consumed (then reset) by
     * print.
     */
    private int activeTabIndex = INVALID_INDEX;

    private Form form;
    private NewGroupForm newChildGroupForm;

    private InputText title;
    private InputTextArea description;
    private InputText ldapDN;
    private InputBoolean associateReviews;
    private InputBoolean includeReviewPools;
    private InputBoolean active;
    private InputMultiSelectTwoPaginationPanel<User> admins;
    private InputMultiSelectTwoPaginationPanel<GroupDescription> childGroups;
    private InputBoolean allUsers;
    private InputMultiSelectTwoPaginationPanel<User> users;
    private InputBoolean allReviewTemplates;
    private InputMultiSelectTwoPaginationPanel<ReviewTemplate> reviewTemplates;
    private InputSelect<DropDownItem> defaultReviewTemplate;

    /**
     * All active review templates sorted by display name, refreshed by every call to
     * getReviewTemplateObjsByGroup. It is the item list of the review templates panel.
     */
    private List<ReviewTemplate> allReviewTemplateObjs;

    /**
     * JSON model of the current asynchronous panel request, read in doPageLoad. It stays null on
     * ordinary page loads of a fresh instance. The panel add/remove callbacks and the update
     * methods read its items and move-all flag, and print uses it to pick the fragment to write.
     */
    private InputMultiSelectTwoPaginationModel model;


    /**
     * Package-private constructor that reads the engine and current user from the controller once.
     * It creates the tab control here so the field is not null even when doInit returns early for
     * a missing group.
     */
    GroupUtils(Controller controller) {
        this.controller = controller;

        this.engine = controller.getEngine();
        this.currentUser = controller.getCurrentUser();
        groupPrefsTabControl = new TabControl(GROUP_TAB_CONTROL_NAME);
    }

    /**
     * Returns the templates the group may use. When the group has the all-templates flag, it
     * returns the sorted active list itself, the very object stored in allReviewTemplateObjs.
     * Otherwise it returns a fresh list from templatesByGroup in engine order. Either way it
     * refreshes allReviewTemplateObjs, which createTabGeneral needs before it fills the templates
     * panel.
     */
    private List<ReviewTemplate> getReviewTemplateObjsByGroup() {
        allReviewTemplateObjs = Lists.newArrayList(group.getEngine().getReviewTemplatesList(Engine.ReviewTemplateActiveState.onlyActive, 1000));
        Collections.sort(allReviewTemplateObjs, ReviewTemplate.getComparatorByDisplayName());
        List<ReviewTemplate> reviewTemplateObjectsByGroup;
        if (group.isAllTemplates()) {
            reviewTemplateObjectsByGroup = allReviewTemplateObjs;
        } else {
            reviewTemplateObjectsByGroup = Lists.newArrayList(group.getEngine().templatesByGroup(group));
        }
        return reviewTemplateObjectsByGroup;
    }

    /**
     * Registers "groupid" as a page-state integer with default 0, so any value not above 0 leaves
     * group null. getPageTitle, doInit and print treat null as "no group". For a group synced from
     * a remote system, it also loads the repository titles and the parent-for-remote-system flag.
     */
    private void loadGroup() {
        int groupId = controller.getPageState().registerPageStateInteger("groupid", 0);
        group = groupId > 0 ? engine.loadEngineObjectById(GroupDescription.class, groupId) : null;
        if(group != null && group.syncedFromRemoteSystem()) {
            loadRemoteSystemSyncedGroupRepos();
            isParentGroupForRemoteSystem = engine.isParentGroupForRemoteSystem(group);
        }
    }

    /**
     * Looks up remote systems by the ids of the group's parent groups. If there are no parents
     * (null or empty, per CollectionUtils.isEmpty), it uses the group's own id instead. It keeps
     * only the titles of systems whose type is a pull request.
     */
    private void loadRemoteSystemSyncedGroupRepos() {
        List<GroupDescription> parents = engine.groupsByChildGroup(group);
        List<RemoteSystem> remoteSystems = CollectionUtils.isEmpty(parents)
            ? engine.remoteSystemsFind(Lists.newArrayList(group.getId()))
            : engine.remoteSystemsFind(Lists.transform(parents, GroupDescription.TO_ID));
        for (RemoteSystem remoteSystem : remoteSystems) {
            if (RemoteSystemType.isPullRequest(remoteSystem.getType())) {
                remoteSystemSyncedGroupRepos.add(remoteSystem.getTitle());
            }
        }
    }

    /**
     * Calls loadGroup itself so the title can name the group even before doInit runs. It falls
     * back to plain "Edit Group" when the id is missing or matches no group.
     */
    public String getPageTitle(){
        loadGroup();
        if (group != null) {
            return "Edit Group '" + group.getTitle() + "'";
        } else {
            return "Edit Group";
        }
    }

    /**
     * Stops with no tabs when no group was loaded. Otherwise it must compute canEditSubscriptions
     * before createTabs, because the subscription tabs, their tutorials and their forms all read
     * it.
     */
    public void doInit() throws CollabException{
        loadGroup();

        if (null == group) {
            return;
        }

        // Rebuilt here so the tab list holds only the tabs built for this group in this request.
        groupPrefsTabControl = new TabControl(GROUP_TAB_CONTROL_NAME);

        boolean isCurrentUserGroupAdmin = engine.usersGroupAdmins(group).contains(currentUser);
        // Subscriptions are editable by a full administrator, by an admin of this group, or by
        // anyone when the system-wide subscriptions access setting is USER.
        canEditSubscriptions = currentUser.isAdministrator()
                || engine.getSystemGlobals().getSubscriptionsAccess() == SystemGlobals.SubscriptionsAccess.USER
                        || isCurrentUserGroupAdmin;

        createTabs();
    }

    /**
     * Adds the general tab first and the three subscription tabs after it. This order fixes the
     * tab indexes that doPageLoad records and print restores: general is 0, then review, file and
     * template subscriptions are 1 to 3.
     */
    private void createTabs(){
        createTabGeneral();
        createSubscriptionTabs();
    }

    private void createTabGeneral() {
        // Labels a user as display name, then login in parentheses, then the disabled suffix if
        // the user is not enabled. The admins and users panels share this provider.
        ILabelProvider<User> userLabelProvider = new ILabelProvider<User>() {
            public String getText(User user) {
                return user.getDisplayName() + " (" + user.getLogin() + ")" + (user.isEnabled() ? "" : DISABLED_SUFFIX);
            }
        };

        // The current child groups. They are used below only to check whether the built-in
        // all-users group is among them.
        List<GroupDescription> currentChildGroups = engine.groupsByParentGroup(group);
        form = new Form();
        form.setHasRevert(false);
        form.setName("group");
        form.setSubmitTitle("Save");
        // Registered with the controller so the form takes part in form filling and in submit
        // detection, which doPageLoad checks through wasSubmitted.
        controller.addForm(form);

        form.addInput(new InputHeader("Edit Group"));

        title = new InputText();
        title.setName("title");
        title.setTitle("Display Name");
        title.setDefaultValue(group.getTitle());
        title.setMinLength(1);
        form.addInput(title);

        InputText guid = new InputText();
        guid.setReadOnly(true);
        guid.setName("guid");
        guid.setTitle("Guid");
        guid.setEncodedSubtext("Globally Unique ID - used to identify this group in scripts.");
        guid.setDefaultValue(group.getGuid());
        form.addInput(guid);

        // The DN field appears only for groups whose source is set and is not NONE. LDAP groups
        // label it FQDN and other sources label it as the synced name. It is read-only.
        // updateGeneral writes null as the DN when this field was never created.
        if(group.getSource() != null && group.getSource() != GroupDescription.GroupSource.NONE) {
            ldapDN = new InputText();
            ldapDN.setName("ldapDN");
            if (group.getSource().equals(GroupDescription.GroupSource.LDAP)) {
                ldapDN.setTitle("FQDN");
                ldapDN.setEncodedHelpDoc("Fully Qualified Domain Name");
            } else {
                ldapDN.setTitle("Sync'd Group Name");
            }
            ldapDN.setValue(group.getLdapDN());
            ldapDN.setReadOnly(true);
            form.addInput(ldapDN);
        }

        description = new InputTextArea();
        description.setTitle("Description");
        description.setName("description");
        description.setNumRows(4);
        description.setMaxLength(255);
        description.setDefaultValue(group.getDescription());
        form.addInput(description);

        associateReviews = new InputBoolean("No", "Yes");
        associateReviews.setTitle("Associate with Reviews");
        associateReviews.setName("associateReviews");
        associateReviews.setEncodedHelpDoc("Should users be allowed to associate this group with reviews?");
        associateReviews.setDefaultValue(!group.isReportingOnly());
        form.addInput(associateReviews);

        includeReviewPools = new InputBoolean("No", "Yes");
        includeReviewPools.setTitle("Review Pool Participant");
        includeReviewPools.setName("includeReviewPools");
        includeReviewPools.setEncodedHelpDoc("Should this group be available for selection as a Review Pool participant?");
        includeReviewPools.setDefaultValue(group.isReviewPool());
        form.addInput(includeReviewPools);

        active = new InputBoolean("Disabled", "Enabled");
        active.setTitle("Status");
        active.setName("active");
        active.setDefaultValue(group.isActive());
        form.addInput(active);

        // Shows the pull-request repository titles, one per line. The width is the longest title's
        // length and the row count is the number of titles: titles of length 12 and 30 give width
        // 30 and two rows. orElse(0) would only apply to an empty set, which the isEmpty check
        // already excludes.
        if (group.syncedFromRemoteSystem() && !remoteSystemSyncedGroupRepos.isEmpty()) {
            InputTextArea repos = new InputTextArea();
            repos.setName("repos");
            repos.setTitle("Remote System Reference");
            repos.setWidth(remoteSystemSyncedGroupRepos.stream().mapToInt(String::length).max().orElse(0));
            repos.setNumRows(remoteSystemSyncedGroupRepos.size());
            repos.setDefaultValue(StringUtils.join(remoteSystemSyncedGroupRepos, '\n'));
            repos.setDisabled(true);
            form.addInput(repos);
        }

        // Builds the admin panel only for groups not synced from a remote system. Otherwise admins
        // stays null, and the asynchronous dispatch in doPageLoad and print skips it through its
        // null check.
        if (!group.syncedFromRemoteSystem()) {
            form.addInput(new InputHeader("Group Administrators of this Group", true));

            admins = createAdminsPanel();
            admins.setName("admins");
            admins.setTitle("Group Admins");
            admins.setLabelProvider(userLabelProvider);
            admins.setShowAvailableFilter(true);
            admins.setShowHideDisabledfilter(true);
            admins.setShowCurrentFilter(true);
            form.addInput(admins);
        }

        form.addInput(new InputHeader("Child Groups of this Group", false));

        childGroups = createChildGroupsPanel();
        childGroups.setTitle("Groups");
        childGroups.setName("childGroups");
        childGroups.setShowAvailableFilter(true);
        childGroups.setShowHideDisabledfilter(true);
        childGroups.setShowCurrentFilter(true);
        // The child groups panel is read-only for remote-synced groups, and just below also for
        // anyone who is not a full administrator. The child group add and remove callbacks check
        // administrator rights again on their own.
        childGroups.setReadOnly(group.syncedFromRemoteSystem());
        form.addInput(childGroups);

        if (!currentUser.isAdministrator()) {
            childGroups.setReadOnly(true);
            childGroups.setEncodedSubtext("Only (full) Administrators can directly edit Child Groups, but you can create a new Child Group below.");
        }

        form.addInput(new InputHeader("Users that are members of this Group", false));

        // "All users" is stored as membership of the built-in ALL_USERS group as a child group.
        // The default is therefore whether that group is among the current children, and
        // updateAllUsers changes it by adding or removing that child.
        allUsers = new InputBoolean(Boolean.FALSE.toString(), "No", Boolean.TRUE.toString(), "Yes");
        allUsers.setName("allUsers");
        allUsers.setTitle("All Users");
        allUsers.setDefaultValue(currentChildGroups.contains(engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS)));
        allUsers.setReadOnly(group.syncedFromRemoteSystem());
        form.addInput(allUsers);

        users = createUsersPanel();
        users.setName("users");
        users.setTitle("Users");
        users.setLabelProvider(userLabelProvider);
        users.setShowAvailableFilter(true);
        users.setShowHideDisabledfilter(true);
        users.setReadOnly(allUsers.getDefaultValueBoolean());
        users.setShowCurrentFilter(true);
        users.setReadOnly(group.syncedFromRemoteSystem());
        form.addInput(users);

        // Client script for the switch. It sends an asynchronous request carrying the switch's
        // input name and this page's URL. doPageLoad matches that name and calls updateAllUsers
        // with the request's move-all flag.
        allUsers.setOnChange("chooseAllItems(" +
                "'" + allUsers.getName() + "', " +
                "'" + users.getName() + "', " +
                "false, " +
                "'" + controller.getUrlToSelf() + "', " +
                "false);");

        // Shows the template section for groups not synced from a remote system, and for
        // remote-synced groups that are parents for a remote system. Otherwise the three template
        // inputs are not created here.
        if (!group.syncedFromRemoteSystem() || isParentGroupForRemoteSystem) {
            form.addInput(new InputHeader("ReviewTemplates that can be used by this group", false));

            allReviewTemplates = new InputBoolean(Boolean.FALSE.toString(), "No", Boolean.TRUE.toString(), "Yes");
            allReviewTemplates.setName("allReviewTemplates");
            allReviewTemplates.setTitle("All Review Templates");
            allReviewTemplates.setDefaultValue(group.isAllTemplates());
            form.addInput(allReviewTemplates);

            // Must run before reviewTemplates.addItems below, since it refreshes
            // allReviewTemplateObjs, which that call reads.
            List<ReviewTemplate> reviewTemplateObjsByGroup = getReviewTemplateObjsByGroup();

            // Default template select with a "-- None --" entry whose value is null. Because no
            // value is required, a group can be saved with no default template.
            defaultReviewTemplate = new InputSelect<DropDownItem>();
            defaultReviewTemplate.setName("defaultReviewTemplate");
            defaultReviewTemplate.setTitle("Default Review Template");
            defaultReviewTemplate.setIncludeNullItem(true);
            defaultReviewTemplate.setNullItemDisplayName("-- None --");
            defaultReviewTemplate.setValueRequired(false);
            defaultReviewTemplate.setNullItemValue(null);

            // Puts the current default first and marks it selected. It is removed from the list so
            // the loop does not add it a second time, then added back at the end so the panel's
            // default selection still includes it. When the group uses all templates, this list is
            // allReviewTemplateObjs itself, so the panel's item list ends up with the default
            // moved to its end.
            if (!reviewTemplateObjsByGroup.isEmpty()) {
                ReviewTemplate defaultTemplate = group.getDefaultReviewTemplate();
                if (defaultTemplate != null) {
                    DropDownItem templateDefault = new DropDownItem(
                        defaultTemplate.getId().toString(),
                        defaultTemplate.getDisplayName());
                    defaultReviewTemplate.addItem(templateDefault);
                    defaultReviewTemplate.setDefaultValue(templateDefault);
                    reviewTemplateObjsByGroup.remove(defaultTemplate);
                }
                // Only active templates become options. The per-group list from templatesByGroup
                // is not filtered by state before this point, while the all-templates list is
                // already limited to active ones.
                for (ReviewTemplate reviewTemplate : reviewTemplateObjsByGroup) {
                    if (reviewTemplate.isActive()) {
                        defaultReviewTemplate.addItem(new DropDownItem(
                            reviewTemplate.getId().toString(),
                            reviewTemplate.getDisplayName()));
                    }
                }
                if (defaultTemplate != null) {
                    reviewTemplateObjsByGroup.add(defaultTemplate);
                }
            }

            // Changing the select posts the chosen id asynchronously. doPageLoad routes it to
            // updateDefaultReviewTemplates, which accepts the id only if that template is among
            // the group's templates.
            defaultReviewTemplate.setOnChange("updateDefaultTemplate(" +
                "'" + defaultReviewTemplate.getName() + "', " +
                "'" + controller.getUrlToSelf() + "');");

            form.addInput(defaultReviewTemplate);

            ILabelProvider<ReviewTemplate> reviewTemplateLabelProvider = new ILabelProvider<ReviewTemplate>() {
                public String getText(ReviewTemplate reviewTemplate) {
                    return reviewTemplate.getDisplayName();
                }
            };

            reviewTemplates = createReviewTemplatesPanel();
            reviewTemplates.setName("reviewTemplates");
            reviewTemplates.setTitle("Review Templates");
            // The items are the full sorted active list. The default value marks the group's own
            // templates, and the panel is read-only while "All Review Templates" is on.
            reviewTemplates.addItems(allReviewTemplateObjs);
            reviewTemplates.setLabelProvider(reviewTemplateLabelProvider);
            reviewTemplates.setDefaultValue(reviewTemplateObjsByGroup);
            reviewTemplates.setShowAvailableFilter(true);
            reviewTemplates.setShowHideDisabledfilter(false);
            reviewTemplates.setReadOnly(allReviewTemplates.getDefaultValueBoolean());
            reviewTemplates.setShowCurrentFilter(true);
            form.addInput(reviewTemplates);

            // The all-templates switch posts asynchronously. doPageLoad calls
            // updateAllReviewTemplates, and print answers with script that fills or empties the
            // default template select.
            allReviewTemplates.setOnChange("chooseAllItems(" +
                "'" + allReviewTemplates.getName() + "', " +
                "'" + reviewTemplates.getName() + "', " +
                "true, " +
                "'" + controller.getUrlToSelf() + "', " +
                "true);");
        }

        // The child-group form is built only for users allowed to create child groups and only for
        // groups not synced from a remote system. Otherwise the field stays null, which decides
        // how many forms the general tab gets and whether doPageLoad can call updateChildGroup.
        if (currentUser.canCreateChildGroups() && !group.syncedFromRemoteSystem()) {
            newChildGroupForm = new NewGroupForm("newChildGroup", group);
            newChildGroupForm.setEncodedTitle("Create Child Group");
            controller.addForm(newChildGroupForm);
        }

        // The general tab holds the main form and, when present, the child-group form, in that
        // order.
        Form[] forms;
        if (null != newChildGroupForm) {
            forms = new Form[] {form, newChildGroupForm};
        } else {
            forms = new Form[] {form};
        }
        groupPrefsTabControl.addTab(new SettingsFormTab(GROUP_GENERAL_TAB_TOKEN, GROUP_GENERAL_TAB_TITLE, GROUP_GENERAL_TAB_TOOLTIP, forms, controller));
    }

    private void createSubscriptionTabs() {
        // The tutorials are built first because each tab builder reads its tutorial list when it
        // creates the tab.
        initializeGroupSubscriptionsTutorials();

        createReviewSubscriptionTab();
        createFileSubscriptionTab();
        createTemplateSubscriptionTab();
    }

    /**
     * Sorts the given list in place by display name. It then removes users whose display name and
     * login both lack the filter text (case ignored), and, when hideDisabled is set, users that
     * are not active. It changes and returns the same list, so callers pass fresh copies. With an
     * empty filter and hideDisabled false, it only sorts. Example: filter "AN" keeps a user with
     * login "dan" even if the display name does not match.
     */
    private List<User> filterUsersByCriteria(final List<User> inputUsers, final String filterStr, final boolean hideDisabled) {
        Collections.sort(inputUsers, User.getComparatorByDisplayName());

        if (!StringUtils.isEmpty(filterStr) || hideDisabled) {
            Iterator<User> iter = inputUsers.iterator();
            while (iter.hasNext()) {
                User user = iter.next();
                if (!StringUtils.isEmpty(filterStr)
                    && !StringUtils.containsIgnoreCase(user.getDisplayName(), filterStr)
                    && !StringUtils.containsIgnoreCase(user.getLogin(), filterStr)) {
                    iter.remove();
                    continue;
                }
                if (hideDisabled && !user.isActive()) {
                    iter.remove();
                }
            }
        }

        return inputUsers;
    }

    /**
     * Builds the paged two-list panel for group admins. The available side is every user from
     * usersFind(0), filtered and paged in memory. The current side is the group's admins. Each
     * request reloads its list, so pages reflect changes made in earlier requests.
     */
    private InputMultiSelectTwoPaginationPanel createAdminsPanel() {

        Function<Triplet<Integer, String, Boolean>, List<User>> availableListFunc = new Function<Triplet<Integer, String, Boolean>, List<User>>() {
            public List<User> apply(Triplet<Integer, String, Boolean> params) {
                Integer offset = params.getA();
                String filterStr = params.getB();
                boolean hideDisabled = Boolean.TRUE.equals(params.getC());
                List<User> filteredUsers = filterUsersByCriteria(Lists.newArrayList(group.getEngine().usersFind(0)), filterStr, hideDisabled);
                // Page slice. With 250 matching users, offset 200 gives subList(200, 250), since
                // min(100, 50) is 50. Offset 250 or more gives an empty list instead of an
                // out-of-range error.
                return offset < filteredUsers.size() ? filteredUsers.subList(offset, offset + Math.min(ITEMS_PER_PAGE, filteredUsers.size() - offset)) : Collections.<User>emptyList();
            }
        };

        Function<Pair<String, Boolean>, Integer> availableCountFunc = new Function<Pair<String, Boolean>, Integer>() {
            public Integer apply(Pair<String, Boolean> params) {
                String filterStr = params.getA();
                boolean hideDisabled = Boolean.TRUE.equals(params.getB());
                List<User> filteredUsers = filterUsersByCriteria(Lists.newArrayList(group.getEngine().usersFind(0)), filterStr, hideDisabled);
                return filteredUsers.size();
            }
        };

        Function<Pair<Integer, String>, List<User>> currentListFunc = new Function<Pair<Integer, String>, List<User>>() {
            public List<User> apply(Pair<Integer, String> params) {
                int offset = params.getA();
                String filterStr = params.getB();
                // The current side always passes false for hideDisabled, so disabled admins stay
                // listed there whatever the available side's setting.
                List<User> filteredUsers = filterUsersByCriteria(Lists.newArrayList(engine.usersGroupAdmins(group)), filterStr, false);
                return offset < filteredUsers.size() ? filteredUsers.subList(offset, offset + Math.min(ITEMS_PER_PAGE, filteredUsers.size() - offset)) : Collections.<User>emptyList();
            }
        };

        Function<String, Integer> currentCountFunc = new Function<String, Integer>() {
            public Integer apply(String param) {
                List<User> filteredUsers = filterUsersByCriteria(Lists.newArrayList(engine.usersGroupAdmins(group)), param, false);
                return filteredUsers.size();
            }
        };

        // Adds admins. Move-all means every user. Otherwise the model's item ids are used, and
        // text that does not parse becomes 0. Existing admins are taken out of the candidates
        // first, so groupMemberAdminAdd runs only for new ones. It returns null because the
        // visible result is written later by print.
        Supplier<String> addItemsToCurrent = new Supplier<String>() {
            public String get() {
                List<User> groupUsers = engine.usersGroupAdmins(group);
                Collection<User> users;
                if (model.isMoveAll()) {
                    users = Lists.newArrayList(engine.usersFind(0));
                } else {
                    List<Integer> ids = new ArrayList<Integer>();
                    for (String idStr : model.getItems()) {
                        ids.add(NumberUtils.parseInteger(idStr, 0));
                    }
                    users = engine.loadByIds(UserData.class, ids).values();
                }
                users.removeAll(groupUsers);
                for (User user : users) {
                    engine.groupMemberAdminAdd(group, user);
                }
                return null;
            }
        };

        // Removes admins. For anyone but a full administrator, a removal that covers every current
        // admin is refused with an alert script and nothing is removed. With move-all the list to
        // remove is the admin list itself, so containsAll holds and such a request is always
        // refused; an empty admin list also passes containsAll. Removing oneself goes ahead but
        // sets script that sends the browser to "/"; print writes that script.
        Supplier<String> removeItemsFromCurrent = new Supplier<String>() {
            public String get() {
                List<User> groupUsers = engine.usersGroupAdmins(group);
                Collections.sort(groupUsers, User.getComparatorByRealName());

                Collection<User> usersToRemove;
                if(model.isMoveAll()){
                    usersToRemove = groupUsers;
                } else {
                    List<Integer> ids = new ArrayList<Integer> ();
                    for(String idStr: model.getItems()){
                        ids.add(NumberUtils.parseInteger(idStr, 0));
                    }
                    usersToRemove = new ArrayList<User> (engine.loadByIds(UserData.class, ids).values());

                }

                if(!currentUser.isAdministrator()){
                    if( usersToRemove.containsAll(groupUsers)) {
                        //only (full) admin can remove the last Group Admin from a group
                        model.setJsCode("<script>alert('" + ONLY_ADMIN_CAN_REMOVE_GROUP_ADMIN + "');</script>");
                        return null;
                    }
                    if(usersToRemove.contains(currentUser)) {
                    //Group Admin removing themselves loses access, so leave the page
                        model.setJsCode("<script>window.location.href = \"/\";</script>");
                    }
                }
                for (User user : usersToRemove) {
                    engine.groupMemberAdminRemove(group, user);
                }
                return null;
            }
        };

        return new InputMultiSelectTwoPaginationPanel<User>("Users", availableListFunc, currentListFunc, availableCountFunc, currentCountFunc,
                addItemsToCurrent, removeItemsFromCurrent, controller.getUrlToSelf(), ITEMS_PER_PAGE);
    }

    /**
     * Builds the child groups panel. The available side is a database query with filters and
     * paging. The current side is groupsByParentGroup, filtered and sliced in memory.
     */
    private InputMultiSelectTwoPaginationPanel createChildGroupsPanel() {

        Function<Triplet<Integer, String, Boolean>, List<GroupDescription>> availableListFunc = new Function<Triplet<Integer, String, Boolean>, List<GroupDescription>>() {
            public List<GroupDescription> apply(Triplet<Integer, String, Boolean> params) {
                Integer offset = params.getA();
                String filterStr = params.getB();
                boolean hideDisabled = Boolean.TRUE.equals(params.getC());

                // The filters always exclude this group and the built-in all-users group, which
                // the allUsers switch handles instead. A LIKE filter on title applies when filter
                // text is given, and active equal to Engine.CHAR_Y applies when disabled groups
                // are hidden. Results are sorted by title, then id, ascending, and at most
                // ITEMS_PER_PAGE are returned from offset.
                List<CriteriaFilter> filters = new ArrayList<CriteriaFilter>();
                CriteriaFilter excludeCurrentGroup = new CriteriaFilter("id", group.getId(), CriteriaFilter.Operator.NOT_EQUAL, false);
                CriteriaFilter excludeBuiltInGroup = new CriteriaFilter("id", engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS).getId(), CriteriaFilter.Operator.NOT_EQUAL, false);

                filters.add(excludeCurrentGroup);
                filters.add(excludeBuiltInGroup);
                if (!StringUtils.isEmpty(filterStr)) {
                    CriteriaFilter filterName = new CriteriaFilter("title", filterStr, CriteriaFilter.Operator.LIKE, false);
                    filters.add(filterName);
                }
                if (hideDisabled) {
                    CriteriaFilter filterDisabled = new CriteriaFilter("active", Engine.CHAR_Y, CriteriaFilter.Operator.EQUAL, false);
                    filters.add(filterDisabled);
                }

                return engine.findObjectsWithFilterSortLimit(GroupDescriptionData.class, GroupDescription.class, filters,
                        new Pair<List<String>, String>(Arrays.asList("title", "id"), "ASC"), offset, ITEMS_PER_PAGE);
            }
        };

        Function<Pair<String, Boolean>, Integer> availableCountFunc = new Function<Pair<String, Boolean>, Integer>() {
            public Integer apply(Pair<String, Boolean> params) {
                String filterStr = params.getA();
                boolean hideDisabled = Boolean.TRUE.equals(params.getB());

                // Builds the same filters as the list callback. Keeping the two sets identical
                // keeps the total count, and therefore the page count, consistent with the pages
                // actually returned.
                List<CriteriaFilter> filters = new ArrayList<CriteriaFilter>();
                CriteriaFilter excludeCurrentGroup = new CriteriaFilter("id", group.getId(), CriteriaFilter.Operator.NOT_EQUAL, false);
                CriteriaFilter excludeBuiltInGroup = new CriteriaFilter("id", engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS).getId(), CriteriaFilter.Operator.NOT_EQUAL, false);

                filters.add(excludeCurrentGroup);
                filters.add(excludeBuiltInGroup);
                if (!StringUtils.isEmpty(filterStr)) {
                    CriteriaFilter filterName = new CriteriaFilter("title", filterStr, CriteriaFilter.Operator.LIKE, false);
                    filters.add(filterName);
                }
                if (hideDisabled) {
                    CriteriaFilter filterDisabled = new CriteriaFilter("active", Engine.CHAR_Y, CriteriaFilter.Operator.EQUAL, false);
                    filters.add(filterDisabled);
                }

                return engine.findTotalNumObjectsWithFilter(GroupDescription.class, filters);
            }
        };

        // Current children, sorted by title, then filtered by a case-sensitive substring match on
        // the title. Groups with an empty title drop out whenever a filter is set. The result is
        // sliced like the other panels. The loop variable shadows the group field only inside the
        // loop.
        Function<Pair<Integer, String>, List<GroupDescription>> currentListFunc = new Function<Pair<Integer, String>, List<GroupDescription>>() {
            public List<GroupDescription> apply(Pair<Integer, String> params) {
                List<GroupDescription> childGroups = engine.groupsByParentGroup(group);
                Collections.sort(childGroups, GroupDescription.ALPHA_BY_TITLE);

                int offset = params.getA();
                String filterStr = params.getB();

                if (!StringUtils.isEmpty(filterStr)) {
                    Iterator<GroupDescription> iter = childGroups.iterator();
                    while (iter.hasNext()) {
                        GroupDescription group = iter.next();
                        if (!StringUtils.isEmpty(group.getTitle()) && group.getTitle().contains(filterStr)) {
                            continue;
                        }
                        iter.remove();
                    }
                }
                return offset < childGroups.size() ? childGroups.subList(offset, offset + Math.min(ITEMS_PER_PAGE, childGroups.size() - offset)) : Collections.<GroupDescription>emptyList();
            }
        };

        // Applies the same title filter as the list callback but skips sorting, since only the
        // size is returned.
        Function<String, Integer> currentCountFunc = new Function<String, Integer>() {
            public Integer apply(String param) {
                List<GroupDescription> childGroups = engine.groupsByParentGroup(group);

                String filterStr = param;
                if (!StringUtils.isEmpty(filterStr)) {
                    Iterator<GroupDescription> iter = childGroups.iterator();
                    while (iter.hasNext()) {
                        GroupDescription group = iter.next();
                        if (!StringUtils.isEmpty(group.getTitle()) && group.getTitle().contains(filterStr)) {
                            continue;
                        }
                        iter.remove();
                    }
                }
                return childGroups.size();
            }
        };

        Supplier<String> addItemsToCurrent = new Supplier<String>() {
            public String get() {
                // Only full administrators may change child groups (the panel is read-only for
                // group admins). For anyone else the call changes nothing and still returns null.
                if (currentUser.isAdministrator()) {
                    // Move-all takes every group except this one and the built-in all-users group,
                    // the same exclusions the available side applies. Groups that are already
                    // children are then removed from the candidates, so only new children are
                    // added.
                    List<GroupDescription> childGroups = engine.groupsByParentGroup(group);

                    Collection<GroupDescription> groups;
                    if(model.isMoveAll()){
                        groups =Lists.newArrayList(engine.groupsFind());
                        groups.remove(group);
                        groups.remove(engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS));
                    } else {
                        List<Integer> ids = new ArrayList<Integer> ();
                        for(String idStr: model.getItems()){
                            ids.add(NumberUtils.parseInteger(idStr, 0));
                        }
                        groups = engine.loadByIds(GroupDescriptionData.class, ids).values();
                    }
                    groups.removeAll(childGroups);
                    for (GroupDescription groupChild : groups) {
                        engine.groupMemberAdd(group, groupChild);
                    }
                }
                return null;
            }
        };

        // Removal also requires a full administrator and does nothing otherwise. With move-all it
        // removes every current child, including the built-in all-users group if it is one, which
        // turns "All Users" off.
        Supplier<String> removeItemsFromCurrent = new Supplier<String>() {
            public String get() {
                if (currentUser.isAdministrator()) {
                    List<GroupDescription> childGroups = engine.groupsByParentGroup(group);

                    Collection<GroupDescription> groups;
                    if(model.isMoveAll()){
                        groups =childGroups;
                    } else {
                        List<Integer> ids = new ArrayList<Integer> ();
                        for(String idStr: model.getItems()){
                            ids.add(NumberUtils.parseInteger(idStr, 0));
                        }
                        groups = engine.loadByIds(GroupDescriptionData.class, ids).values();
                    }

                    for (GroupDescription groupChild : groups) {
                        engine.groupMemberRemove(group, groupChild);
                    }
                }
                return null;
            }
        };

        return new InputMultiSelectTwoPaginationPanel<GroupDescription>("Child Groups", availableListFunc,
                currentListFunc, availableCountFunc, currentCountFunc, addItemsToCurrent, removeItemsFromCurrent,
                controller.getUrlToSelf(), ITEMS_PER_PAGE);
    }

    /**
     * Builds the member users panel, following the same pattern as the admin panel. The current
     * side is usersByGroup, and changes go through groupMemberAdd and groupMemberRemove. Removal
     * here has no last-member or self-removal check.
     */
    private InputMultiSelectTwoPaginationPanel createUsersPanel() {

        Function<Triplet<Integer, String, Boolean>, List<User>> availableListFunc = new Function<Triplet<Integer, String, Boolean>, List<User>>() {
            public List<User> apply(Triplet<Integer, String, Boolean> params) {
                Integer offset = params.getA();
                String filterStr = params.getB();
                boolean hideDisabled = Boolean.TRUE.equals(params.getC());

                List<User> filteredUsers = filterUsersByCriteria(Lists.newArrayList(group.getEngine().usersFind(0)), filterStr, hideDisabled);
                return offset < filteredUsers.size() ? filteredUsers.subList(offset, offset + Math.min(ITEMS_PER_PAGE, filteredUsers.size() - offset)) : Collections.<User>emptyList();
            }
        };

        Function<Pair<String, Boolean>, Integer> availableCountFunc = new Function<Pair<String, Boolean>, Integer>() {
            public Integer apply(Pair<String, Boolean> params) {
                String filterStr = params.getA();
                boolean hideDisabled = Boolean.TRUE.equals(params.getB());

                List<User> filteredUsers = filterUsersByCriteria(Lists.newArrayList(group.getEngine().usersFind(0)), filterStr, hideDisabled);
                return filteredUsers.size();
            }
        };

        Function<Pair<Integer, String>, List<User>> currentListFunc = new Function<Pair<Integer, String>, List<User>>() {
            public List<User> apply(Pair<Integer, String> params) {
                int offset = params.getA();
                String filterStr = params.getB();
                List<User> filteredUsers = filterUsersByCriteria(Lists.newArrayList(engine.usersByGroup(group)), filterStr, false);
                return offset < filteredUsers.size() ? filteredUsers.subList(offset, offset + Math.min(ITEMS_PER_PAGE, filteredUsers.size() - offset)) : Collections.<User>emptyList();
            }
        };

        Function<String, Integer> currentCountFunc = new Function<String, Integer>() {
            public Integer apply(String param) {
                List<User> filteredUsers = filterUsersByCriteria(Lists.newArrayList(engine.usersByGroup(group)), param, false);
                return filteredUsers.size();
            }
        };

        // Adds members. Move-all takes every user from usersFind(0). Current members are taken out
        // of the candidates first, so each add call is for a new member.
        Supplier<String> addItemsToCurrent = new Supplier<String>() {
            public String get() {
                List<User> groupUsers = engine.usersByGroup(group);
                Collection<User> users;
                if (model.isMoveAll()) {
                    users = Lists.newArrayList(engine.usersFind(0));
                } else {
                    List<Integer> ids = new ArrayList<Integer>();
                    for (String idStr : model.getItems()) {
                        ids.add(NumberUtils.parseInteger(idStr, 0));
                    }
                    users = engine.loadByIds(UserData.class, ids).values();
                }
                users.removeAll(groupUsers);
                for (User user : users) {
                    engine.groupMemberAdd(group, user);
                }
                return null;
            }
        };

        // Removes members, either all current ones (move-all) or the users with the model's ids.
        // The sort by real name does not change which users are removed.
        Supplier<String> removeItemsFromCurrent = new Supplier<String>() {
            public String get() {
                List<User> groupUsers = engine.usersByGroup(group);
                Collections.sort(groupUsers, User.getComparatorByRealName());

                Collection<User> usersToRemove;
                if(model.isMoveAll()){
                    usersToRemove = groupUsers;
                } else {
                    List<Integer> ids = new ArrayList<Integer> ();
                    for(String idStr: model.getItems()){
                        ids.add(NumberUtils.parseInteger(idStr, 0));
                    }
                    usersToRemove = engine.loadByIds(UserData.class, ids).values();
                }

                for (User user : usersToRemove) {
                    engine.groupMemberRemove(group, user);
                }
                return null;
            }
        };

        return new InputMultiSelectTwoPaginationPanel<User>("Users", availableListFunc, currentListFunc, availableCountFunc, currentCountFunc,
                addItemsToCurrent, removeItemsFromCurrent, controller.getUrlToSelf(), ITEMS_PER_PAGE);
    }

    /**
     * Builds the review templates panel. The available side is a database query limited to active
     * templates, with an optional LIKE on name, sorted by name then id. The current side is
     * templatesByGroup, filtered and sliced in memory.
     */
    private InputMultiSelectTwoPaginationPanel createReviewTemplatesPanel() {

        Function<Triplet<Integer, String, Boolean>, List<ReviewTemplate>> availableListFunc = new Function<Triplet<Integer, String, Boolean>, List<ReviewTemplate>>() {
            public List<ReviewTemplate> apply(Triplet<Integer, String, Boolean> params) {
                // The third request value, the hide-disabled flag, is not read here. Only active
                // templates are ever offered, whatever that flag says.
                Integer offset = params.getA();
                String filterStr = params.getB();

                List<CriteriaFilter> filters = new ArrayList<CriteriaFilter>();
                if (!StringUtils.isEmpty(filterStr)) {
                    CriteriaFilter filterName = new CriteriaFilter("name", filterStr, CriteriaFilter.Operator.LIKE, false);
                    filters.add(filterName);
                }
                CriteriaFilter filterDisabled = new CriteriaFilter("active", Engine.CHAR_Y, CriteriaFilter.Operator.EQUAL, false);
                filters.add(filterDisabled);

                return engine.findObjectsWithFilterSortLimit(ReviewTemplateData.class, ReviewTemplate.class, filters,
                        new Pair<List<String>, String>(Arrays.asList("name", "id"), "ASC"), offset, ITEMS_PER_PAGE);
            }
        };

        Function<Pair<String, Boolean>, Integer> availableCountFunc = new Function<Pair<String, Boolean>, Integer>() {
            public Integer apply(Pair<String, Boolean> params) {
                String filterStr = params.getA();

                List<CriteriaFilter> filters = new ArrayList<CriteriaFilter>();
                if (!StringUtils.isEmpty(filterStr)) {
                    CriteriaFilter filterName = new CriteriaFilter("name", filterStr, CriteriaFilter.Operator.LIKE, false);
                    filters.add(filterName);
                }
                CriteriaFilter filterDisabled = new CriteriaFilter("active", Engine.CHAR_Y, CriteriaFilter.Operator.EQUAL, false);
                filters.add(filterDisabled);

                return engine.findTotalNumObjectsWithFilter(ReviewTemplate.class, filters);
            }
        };

        // Sorted by display name but filtered by a case-sensitive substring match on the name.
        // Templates with an empty name drop out whenever a filter is set.
        Function<Pair<Integer, String>, List<ReviewTemplate>> currentListFunc = new Function<Pair<Integer, String>, List<ReviewTemplate>>() {
            public List<ReviewTemplate> apply(Pair<Integer, String> params) {
                List<ReviewTemplate> templates = Lists.newArrayList(engine.templatesByGroup(group));
                Collections.sort(templates, ReviewTemplate.getComparatorByDisplayName());

                int offset = params.getA();
                String filterStr = params.getB();

                if (!StringUtils.isEmpty(filterStr)) {
                    Iterator<ReviewTemplate> iter = templates.iterator();
                    while (iter.hasNext()) {
                        ReviewTemplate reviewTemplate = iter.next();
                        if (!StringUtils.isEmpty(reviewTemplate.getName()) && reviewTemplate.getName().contains(filterStr)) {
                            continue;
                        }
                        iter.remove();
                    }
                }

                return offset < templates.size() ? templates.subList(offset, offset + Math.min(ITEMS_PER_PAGE, templates.size() - offset)) : Collections.<ReviewTemplate>emptyList();
            }
        };

        // Repeats the list callback's filter so the count matches the filtered current side.
        Function<String, Integer> currentCountFunc = new Function<String, Integer>() {
            public Integer apply(String param) {
                List<ReviewTemplate> templates = Lists.newArrayList(engine.templatesByGroup(group));
                Collections.sort(templates, ReviewTemplate.getComparatorByDisplayName());

                String filterStr = param;
                if (!StringUtils.isEmpty(filterStr)) {
                    Iterator<ReviewTemplate> iter = templates.iterator();
                    while (iter.hasNext()) {
                        ReviewTemplate reviewTemplate = iter.next();
                        if (!StringUtils.isEmpty(reviewTemplate.getName()) && reviewTemplate.getName().contains(filterStr)) {
                            continue;
                        }
                        iter.remove();
                    }
                }

                return templates.size();
            }
        };

        // Adds templates. Move-all takes every active template; otherwise the model's ids are
        // loaded. Templates already linked to the group are removed from the candidates before
        // groupTemplateAdd runs.
        Supplier<String> addItemsToCurrent = new Supplier<String>() {
            public String get() {

                List<ReviewTemplate> groupTemplates = engine.templatesByGroup(group);
                Collection<ReviewTemplate> templates;
                if (model.isMoveAll()) {
                    templates = Lists.newArrayList(engine.getReviewTemplatesList(Engine.ReviewTemplateActiveState.onlyActive, 0));
                } else {
                    List<Integer> ids = new ArrayList<Integer>();
                    for(String idStr: model.getItems()){
                        ids.add(NumberUtils.parseInteger(idStr, 0));
                    }
                    templates = engine.loadByIds(ReviewTemplateData.class, ids).values();
                }
                templates.removeAll(groupTemplates);
                for (ReviewTemplate template : templates) {
                    engine.groupTemplateAdd(group, template);
                }
                return null;
            }
        };

        // Removes template links, either every current one (move-all) or the loaded ids.
        Supplier<String> removeItemsFromCurrent = new Supplier<String>() {
            public String get() {
                List<ReviewTemplate> groupTemplates = engine.templatesByGroup(group);
                Collection<ReviewTemplate> templatesToRemove;
                if(model.isMoveAll()){
                    templatesToRemove = groupTemplates;
                } else {
                    List<Integer> ids = new ArrayList<Integer>();
                    for(String idStr: model.getItems()){
                        ids.add(NumberUtils.parseInteger(idStr, 0));
                    }
                    templatesToRemove = engine.loadByIds(ReviewTemplateData.class, ids).values();
                }
                for (ReviewTemplate template : templatesToRemove) {
                    engine.groupTemplateRemove(group, template);
                }
                return null;
            }
        };

        return new InputMultiSelectTwoPaginationPanel<ReviewTemplate>("Review Templates", availableListFunc,
                currentListFunc, availableCountFunc, currentCountFunc, addItemsToCurrent, removeItemsFromCurrent,
                controller.getUrlToSelf(), ITEMS_PER_PAGE);
    }

    /**
     * Builds the three tutorial lists, each starting with its own constant text. When
     * subscriptions are read-only for this user, or disabled system-wide, short notes are appended
     * to all three, each after a blank line. With both conditions the four added lines are: blank,
     * read-only note, blank, disabled note. It must run after doInit has set canEditSubscriptions.
     */
    private void initializeGroupSubscriptionsTutorials() {
        List<String> generalSubscriptionsTutorialPart = new ArrayList<String>();
        if (!canEditSubscriptions) {
            generalSubscriptionsTutorialPart.add( "" );
            generalSubscriptionsTutorialPart.add( "Subscriptions are currently read-only and cannot be edited" );
        }
        boolean disabledSubscriptions = engine.getSystemGlobals().getSubscriptionsMode() == SystemGlobals.SubscriptionsMode.DISABLED;
        if (disabledSubscriptions) {
            generalSubscriptionsTutorialPart.add( "" );
            generalSubscriptionsTutorialPart.add( "Subscriptions are currently disabled and won't take effect" );
        }
        reviewGroupSubscriptionsTutorial = new ArrayList<String>();
        reviewGroupSubscriptionsTutorial.addAll( Arrays.asList( SubscriptionConsts.REVIEW_GROUP_SUBSCRIPTION_TUTORIAL ) );

        fileGroupSubscriptionsTutorial = new ArrayList<String>();
        fileGroupSubscriptionsTutorial.addAll( Arrays.asList( SubscriptionConsts.FILE_GROUP_SUBSCRIPTION_TUTORIAL ) );

        templateGroupSubscriptionsTutorial = new ArrayList<String>();
        templateGroupSubscriptionsTutorial.addAll(Arrays.asList(SubscriptionConsts.TEMPLATE_GROUP_SUBSCRIPTION_TUTORIAL));

        if ( !WelvitroUtils.isEmpty( generalSubscriptionsTutorialPart ) ) {
            reviewGroupSubscriptionsTutorial.addAll( generalSubscriptionsTutorialPart );
            fileGroupSubscriptionsTutorial.addAll( generalSubscriptionsTutorialPart );
            templateGroupSubscriptionsTutorial.addAll( generalSubscriptionsTutorialPart);
        }
    }

    /**
     * Builds the review subscription tab from this group's author subscriptions. It creates one
     * form per collapsed entry, plus a blank create form when editing is allowed.
     */
    private void createReviewSubscriptionTab() {

        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        List<Subscription> expandedReviewGroupSubscriptions = Subscription.getAuthorSubscriptions(groupSubscriptions);

        //collapse equal subscriptions into one entry per form
        collapsedReviewGroupSubscriptions.clear();
        // A new wrapper equal to an existing entry (by the entry's equals) merges its subscription
        // into that entry; otherwise the wrapper becomes a new entry. So no two entries are equal,
        // and each holds every subscription that shares its key. The entry's size is then shown as
        // its number of assignments.
        for(Subscription reviewGroupSubscription : expandedReviewGroupSubscriptions) {
            ReviewGroupSubscriptions reviewGroupSubscriptions = new ReviewGroupSubscriptions(reviewGroupSubscription);
            if(collapsedReviewGroupSubscriptions.contains(reviewGroupSubscriptions)) {
                int index = collapsedReviewGroupSubscriptions.indexOf(reviewGroupSubscriptions);
                collapsedReviewGroupSubscriptions.get(index).add(reviewGroupSubscription);
            } else {
                collapsedReviewGroupSubscriptions.add(reviewGroupSubscriptions);
            }
        }

        // Form i is built from entry i and named with suffix i, so a submitted form's index finds
        // its entry in the collapsed list. Example: two entries give update forms 0 and 1, and the
        // create form gets index 2, which no entry has.
        reviewSubscriptionForms = new ArrayList<Form>();
        for (ReviewGroupSubscriptions reviewGroupSubscriptions : collapsedReviewGroupSubscriptions) {
            Form formReviewSubscription = createReviewSubscriptionForm( reviewGroupSubscriptions, reviewSubscriptionForms.size(), !canEditSubscriptions );
            formReviewSubscription.setName( "REVIEW_GROUP_SUBSCRIPTION_INPUT_AUTHOR_TOKEN" + reviewSubscriptionForms.size() );
            reviewSubscriptionForms.add( formReviewSubscription );
        }
        if ( canEditSubscriptions ) {
            Form formReviewSubscription = createReviewSubscriptionForm(null, reviewSubscriptionForms.size(), false);
            formReviewSubscription.setName( "REVIEW_GROUP_SUBSCRIPTION_INPUT_AUTHOR_TOKEN" + reviewSubscriptionForms.size() );
            reviewSubscriptionForms.add( formReviewSubscription );
        }
        // Every form is registered so its submission is detected. doPageLoad later scans
        // reviewSubscriptionForms in this same order.
        for( Form f: reviewSubscriptionForms ) {
            controller.addForm(f);
        }
        SettingsFormTab tab = new SettingsFormTab( "REVIEW_GROUP_SUBSCRIPTION_TAB_TOKEN", "Review Subscriptions", "Allows to subscribe groups to the reviews of particular authors.", reviewSubscriptionForms.toArray( new Form[ reviewSubscriptionForms.size() ] ), controller);
        // The tutorial is attached only for users who want tutorials, and only when the list is
        // not empty.
        if(currentUser.wantTutorials() && !WelvitroUtils.isEmpty( reviewGroupSubscriptionsTutorial)) {
            tab.setTutorial(reviewGroupSubscriptionsTutorial.toArray(new String[reviewGroupSubscriptionsTutorial.size()]));
        }
        tab.setPrintAsLong(false);
        groupPrefsTabControl.addTab(tab);
    }

    /**
     * Builds one author subscription form. A null entry gives a create form; otherwise it is an
     * update/delete form prefilled from the entry. Every input name ends with formIndex, matching
     * the names updateReviewSubscription looks up.
     */
    private Form createReviewSubscriptionForm( ReviewGroupSubscriptions reviewGroupSubscriptions, int formIndex, boolean readOnly ) {
        Form form = new Form();

        InputCombo<User> inputUser = new InputCombo<User>();
        inputUser.setName( "REVIEW_GROUP_SUBSCRIPTION_INPUT_AUTHOR_TOKEN" + formIndex );
        inputUser.setTitle( "Review Author" );
        inputUser.setEncodedHelpDoc( "Enter the login name of the user to whose reviews you want to subscribe" );
        inputUser.setValueRequired( true );
        inputUser.setHorizontalPadding( false );

        // The number of possible review participants sets the combo mode, but only when editing is
        // allowed. Up to 50 users keeps the local data store with a substring query hook; more
        // than 50 switches the combo to non-local. For example, 50 users stay local and 51 do not.
        // Read-only combos get no data store.
        List<User> users = engine.usersPossibleReviewParticipants(null);
        if (canEditSubscriptions) {
            inputUser.setDataStoreName( "userDataStoreName",
                    "userDisplayName",
                    "userId" );
            if ( users.size() <= 50 ) {
                inputUser.setBeforeQuery( "SmartBear.util.comboQuerySubstringOnBreak" );
            }
            if ( users.size() > 50 ) {
                inputUser.setLocal(false);
            }
        }
        // Every combo is registered, read-only ones too, so the sync listener script covers each
        // one.
        userCombos.add( inputUser );

        form.addInput( inputUser );


        InputSubscriberRole inputSubscriberRole = new InputSubscriberRole();
        inputSubscriberRole.setName( "REVIEW_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN" + formIndex );
        inputSubscriberRole.setTitle( "Group Role" );
        inputSubscriberRole.setEncodedHelpDoc( "Select the role to be added as when the review is created" );
        form.addInput( inputSubscriberRole );


        // The number of assignments ranges from 1 to 999 and defaults to 1. It is how many
        // separate subscriptions with the same author and role are created, or, on update, the
        // target count for the entry.
        InputInteger subscriptionQuantity = new InputInteger();
        subscriptionQuantity.setName( "REVIEW_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN" + formIndex );
        subscriptionQuantity.setTitle( "Number of assignments" );
        subscriptionQuantity.setEncodedHelpDoc( "Specify how many participants with this role to add." );
        subscriptionQuantity.setMinValue( 1 );
        subscriptionQuantity.setMaxValue( 999 );
        subscriptionQuantity.setDefaultValue( 1 );
        form.addInput( subscriptionQuantity );

        // New forms preselect the reviewer role.
        if ( null == reviewGroupSubscriptions ) {//create form
            inputSubscriberRole.setValue( InputSubscriberRole.Roles.REVIEWER.getValue() );

            if ( readOnly ) {
                form.setHasSubmit( false );
                form.setAllReadOnly();
            } else {
                form.setSubmitTitle( "Create New" );
            }
        } else {//update/delete form
            User author = reviewGroupSubscriptions.getAuthor();
            if ( author != null ) {
                inputUser.setDefaultValue( author.getValue() );
            }

            Role role = reviewGroupSubscriptions.getRole();
            InputSubscriberRole.Roles inputRole = InputSubscriberRole.Roles.getEnumerationByRoleId( role.getId() );
            inputSubscriberRole.setValue( inputRole.getValue() );

            // The entry's size is shown as the quantity only when it lies within the field's 1 to
            // 999 range. An entry holding 1200 subscriptions leaves the field at its default of 1.
            int countRole = reviewGroupSubscriptions.size();
            if ( countRole >= subscriptionQuantity.getMinValue() && countRole <= subscriptionQuantity.getMaxValue() ) {
                subscriptionQuantity.setValue( String.valueOf( countRole ) );
            }

            // A read-only form adds the author as an item directly, since read-only combos were
            // given no data store above. The form then gets no submit and all its inputs are
            // locked.
            if ( readOnly ) {
                if ( author != null ) {
                    inputUser.addItem( author );
                }
                form.setHasSubmit( false );
                form.setAllReadOnly();
            } else {
                // Editable existing forms submit as "Update" and also get a "Delete" button.
                // updateReviewSubscription tells the two apart by the submitted button's title.
                form.setSubmitTitle( "Update" );

                InputButton deleteButton = new InputButton();
                deleteButton.setTitle( "Delete" );
                deleteButton.setName( "REVIEW_GROUP_SUBSCRIPTION_BUTTON_DELETE_TOKEN" + formIndex );
                form.addSubmit( deleteButton );
            }
        }

        return form;
    }


    /**
     * Builds the file subscription tab with the same collapse, index and registration scheme as
     * the review tab, but keyed on file subscriptions.
     */
    private void createFileSubscriptionTab() {
        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        List<Subscription> expandedFileGroupSubscriptions = Subscription.getFileSubscriptions(groupSubscriptions);

        //collapse equal subscriptions into one entry per form
        collapsedFileGroupSubscriptions.clear();
        // Subscriptions with an equal key merge into one entry, so each entry becomes one form.
        for(Subscription fileGroupSubscription : expandedFileGroupSubscriptions) {
            FileGroupSubscriptions fileGroupSubscriptions = new FileGroupSubscriptions(fileGroupSubscription);
            if(collapsedFileGroupSubscriptions.contains(fileGroupSubscriptions)) {
                int index = collapsedFileGroupSubscriptions.indexOf(fileGroupSubscriptions);
                collapsedFileGroupSubscriptions.get(index).add(fileGroupSubscription);
            } else {
                collapsedFileGroupSubscriptions.add(fileGroupSubscriptions);
            }
        }

        // Form i maps to entry i; the create form, when present, takes the next index.
        fileSubscriptionForms = new ArrayList<Form>();
        for (FileGroupSubscriptions fileGroupSubscriptions : collapsedFileGroupSubscriptions) {
            Form formFileSubscription = createFileSubscriptionForm( fileGroupSubscriptions, fileSubscriptionForms.size(), !canEditSubscriptions );
            formFileSubscription.setName( "FILE_GROUP_SUBSCRIPTION_INPUT_FILE_TOKEN" + fileSubscriptionForms.size() );
            fileSubscriptionForms.add( formFileSubscription );
        }
        if ( canEditSubscriptions ) {
            Form formFileSubscription = createFileSubscriptionForm(null, fileSubscriptionForms.size(), false);
            formFileSubscription.setName( "FILE_GROUP_SUBSCRIPTION_INPUT_FILE_TOKEN" + fileSubscriptionForms.size() );
            fileSubscriptionForms.add( formFileSubscription );
        }
        for( Form f : fileSubscriptionForms) {
            controller.addForm(f);
        }
        SettingsFormTab tab = new SettingsFormTab( "FILE_GROUP_SUBSCRIPTION_TAB_TOKEN", "File Subscriptions", "Allows to subscribe groups to the reviews where particular files are under review.", fileSubscriptionForms.toArray( new Form[ fileSubscriptionForms.size() ] ), controller );
        if(currentUser.wantTutorials() && !WelvitroUtils.isEmpty( fileGroupSubscriptionsTutorial )) {
            tab.setTutorial(fileGroupSubscriptionsTutorial.toArray(new String[fileGroupSubscriptionsTutorial.size()]));
        }
        tab.setPrintAsLong( false );
        groupPrefsTabControl.addTab( tab );
    }

    /**
     * Builds one file subscription form: a pattern field of up to 255 characters, a role and a
     * quantity. Input names end with formIndex so updateFileSubscription can find them.
     */
    private Form createFileSubscriptionForm( FileGroupSubscriptions fileGroupSubscriptions, int formIndex, boolean readOnly ) {
        Form form = new Form();

        InputText inputText = new InputText();
        inputText.setName( "FILE_GROUP_SUBSCRIPTION_INPUT_FILE_TOKEN" + formIndex );
        inputText.setTitle( "File Pattern" );
        inputText.setEncodedHelpDoc( "Enter a pattern to match the file(s) of interest within the review." );
        inputText.setMaxLength( 255 );
        form.addInput( inputText );


        InputSubscriberRole inputSubscriberRole = new InputSubscriberRole();
        inputSubscriberRole.setName( "FILE_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN" + formIndex );
        inputSubscriberRole.setTitle( "Group Role" );
        inputSubscriberRole.setEncodedHelpDoc( "Select the role to be added as when the review is created" );
        form.addInput( inputSubscriberRole );


        InputInteger subscriptionQuantity = new InputInteger();
        subscriptionQuantity.setName( "FILE_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN" + formIndex );
        subscriptionQuantity.setTitle( "Number of assignments" );
        subscriptionQuantity.setEncodedHelpDoc( "Specify how many participants with this role to add." );
        subscriptionQuantity.setMinValue( 1 );
        subscriptionQuantity.setMaxValue( 999 );
        subscriptionQuantity.setDefaultValue( 1 );
        form.addInput( subscriptionQuantity );

        // The read-only lock is applied before branching, so it covers create and existing forms
        // alike.
        if ( readOnly ) {//show form read-only and without buttons
            form.setHasSubmit( false );
            form.setAllReadOnly();
        }

        if ( null == fileGroupSubscriptions ) {//create form
            inputSubscriberRole.setValue( InputSubscriberRole.Roles.REVIEWER.getValue() );

            if ( !readOnly ) {
                form.setSubmitTitle( "Create New" );
            }
        } else {//update/delete form
            // A blank stored pattern leaves the field empty instead of filling it with whitespace.
            String filePattern = fileGroupSubscriptions.getFilePattern();
            if ( StringUtils.isNotBlank( filePattern ) ) {
                inputText.setValue( filePattern );
            }

            Role role = fileGroupSubscriptions.getRole();
            InputSubscriberRole.Roles inputRole = InputSubscriberRole.Roles.getEnumerationByRoleId( role.getId() );
            inputSubscriberRole.setValue( inputRole.getValue() );

            int countRole = fileGroupSubscriptions.size();
            if ( countRole >= subscriptionQuantity.getMinValue() && countRole <= subscriptionQuantity.getMaxValue() ) {
                subscriptionQuantity.setValue( String.valueOf( countRole ) );
            }

            if ( readOnly ) {
                //nothing to do
            } else {
                form.setSubmitTitle( "Update" );

                InputButton deleteButton = new InputButton();
                deleteButton.setTitle( "Delete" );
                deleteButton.setName( "FILE_GROUP_SUBSCRIPTION_BUTTON_DELETE_TOKEN" + formIndex );
                form.addSubmit( deleteButton );
            }
        }

        return form;
    }

    /**
     * Builds the template subscription tab with the same scheme as the other two, keyed on
     * template subscriptions.
     */
    private void createTemplateSubscriptionTab() {
        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        List<Subscription> expandedTemplateGroupSubscriptions = Subscription.getTemplateSubscriptions(groupSubscriptions);

        //collapse equal subscriptions into one entry per form
        collapsedTemplateGroupSubscriptions.clear();
        // Entries with an equal key collect all their subscriptions, giving one form per entry.
        for(Subscription templateGroupSubscription : expandedTemplateGroupSubscriptions) {
            TemplateGroupSubscriptions templateGroupSubscriptions = new TemplateGroupSubscriptions(templateGroupSubscription);
            if(collapsedTemplateGroupSubscriptions.contains(templateGroupSubscriptions)) {
                int index = collapsedTemplateGroupSubscriptions.indexOf(templateGroupSubscriptions);
                collapsedTemplateGroupSubscriptions.get(index).add(templateGroupSubscription);
            } else {
                collapsedTemplateGroupSubscriptions.add(templateGroupSubscriptions);
            }
        }

        // Form i maps to entry i; the create form takes the next index.
        templateSubscriptionForms = new ArrayList<Form>();
        for (TemplateGroupSubscriptions templateGroupSubscriptions : collapsedTemplateGroupSubscriptions) {
            Form formTemplateSubscription = createTemplateSubscriptionForm( templateGroupSubscriptions, templateSubscriptionForms.size(), !canEditSubscriptions );
            formTemplateSubscription.setName( "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_TEMPLATE_TOKEN" + templateSubscriptionForms.size() );
            templateSubscriptionForms.add( formTemplateSubscription );
        }
        if ( canEditSubscriptions ) {
            Form formTemplateSubscription = createTemplateSubscriptionForm(null, templateSubscriptionForms.size(), false);
            formTemplateSubscription.setName( "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_TEMPLATE_TOKEN" + templateSubscriptionForms.size() );
            templateSubscriptionForms.add( formTemplateSubscription );
        }
        for( Form f: templateSubscriptionForms ) {
            controller.addForm(f);
        }
        SettingsFormTab tab = new SettingsFormTab( "TEMPLATE_GROUP_SUBSCRIPTION_TAB_TOKEN", "Template Subscriptions", "Allows to subscribe groups to the reviews having a particular template.", templateSubscriptionForms.toArray( new Form[ templateSubscriptionForms.size() ] ), controller);
        if(currentUser.wantTutorials() && !WelvitroUtils.isEmpty( templateGroupSubscriptionsTutorial)) {
            tab.setTutorial(templateGroupSubscriptionsTutorial.toArray(new String[templateGroupSubscriptionsTutorial.size()]));
        }
        tab.setPrintAsLong(false);
        groupPrefsTabControl.addTab(tab);
    }

    /**
     * Builds one template subscription form: a template combo, a role and a quantity, with names
     * suffixed by formIndex to match updateTemplateSubscription.
     */
    private Form createTemplateSubscriptionForm( TemplateGroupSubscriptions templateGroupSubscriptions, int formIndex, boolean readOnly ) {
        Form form = new Form();

        InputCombo<ReviewTemplate> inputTemplate = new InputCombo<ReviewTemplate>();
        inputTemplate.setName( "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_TEMPLATE_TOKEN" + formIndex );
        inputTemplate.setTitle( "Review Template" );
        inputTemplate.setEncodedHelpDoc( "Select the name of review template to which a group will be subscribed." );
        inputTemplate.setValueRequired( true );
        inputTemplate.setHorizontalPadding( false );

        // Same 50-item threshold as the user combo: up to 50 active templates keeps a local store
        // with the substring hook, and more than 50 makes the combo non-local.
        List<ReviewTemplate> templates = engine.getReviewTemplatesList(Engine.ReviewTemplateActiveState.onlyActive, 1000);
        if ( canEditSubscriptions ) {
            inputTemplate.setDataStoreName( "templateDataStoreName",
                                            "templateDisplayName",
                                            "templateId" );
            if ( templates.size() <= 50 ) {
                inputTemplate.setBeforeQuery( "SmartBear.util.comboQuerySubstringOnBreak" );
            }
            if ( templates.size() > 50 ) {
                inputTemplate.setLocal(false);
            }
        }
        templateCombos.add( inputTemplate );

        form.addInput( inputTemplate );

        InputSubscriberRole inputSubscriberRole = new InputSubscriberRole();
        inputSubscriberRole.setName( "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN" + formIndex );
        inputSubscriberRole.setTitle( "Group Role" );
        inputSubscriberRole.setEncodedHelpDoc( "Select the role to be added as when the review is created" );
        form.addInput( inputSubscriberRole );

        InputInteger subscriptionQuantity = new InputInteger();
        subscriptionQuantity.setName( "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN" + formIndex );
        subscriptionQuantity.setTitle( "Number of assignments" );
        subscriptionQuantity.setEncodedHelpDoc( "Specify how many participants with this role to add." );
        subscriptionQuantity.setMinValue( 1 );
        subscriptionQuantity.setMaxValue( 999 );
        subscriptionQuantity.setDefaultValue( 1 );
        form.addInput( subscriptionQuantity );

        if ( readOnly ) {
            form.setHasSubmit( false );
            form.setAllReadOnly();
        }

        if ( null == templateGroupSubscriptions ) {//create form
            inputSubscriberRole.setValue( InputSubscriberRole.Roles.REVIEWER.getValue() );

            if ( !readOnly ) {
                form.setSubmitTitle( "Create New" );
            }
        } else {//update/delete form
            // The stored template is set as the combo's current value when the entry has one.
            ReviewTemplate template = templateGroupSubscriptions.getTemplate();
            if ( template != null ) {
                inputTemplate.setValue( template.getValue() );
            }

            Role role = templateGroupSubscriptions.getRole();
                    InputSubscriberRole.Roles inputRole = InputSubscriberRole.Roles.getEnumerationByRoleId( role.getId() );
                    inputSubscriberRole.setValue( inputRole.getValue() );

            int countRole = templateGroupSubscriptions.size();
            if ( countRole >= subscriptionQuantity.getMinValue() && countRole <= subscriptionQuantity.getMaxValue() ) {
                subscriptionQuantity.setValue( String.valueOf( countRole ) );
            }

            if ( readOnly ) {
                //nothing to show
            } else {
                form.setSubmitTitle( "Update" );

                InputButton deleteButton = new InputButton();
                deleteButton.setTitle( "Delete" );
                deleteButton.setName( "TEMPLATE_GROUP_SUBSCRIPTION_BUTTON_DELETE_TOKEN" + formIndex );
                form.addSubmit( deleteButton );
            }
        }

        return form;
    }

    /**
     * Lets only full administrators and this group's admins act. Anyone else gets an error and
     * nothing is applied. The rest splits into asynchronous panel requests and normal form
     * submits.
     */
    public void doPageLoad(boolean fillFormSuccessful ) throws  CollabException {
        if (!currentUser.isAdministrator() && !engine.usersGroupAdmins(group).contains(currentUser)) {
            controller.appendError(ONLY_ADMIN_CAN_EDIT_GROUP);
            return;
        }

        if (controller.isAsyncCall()) {

            // The request body is JSON read by Jackson into the panel model. jsCode is cleared so
            // that print writes only script set during this request, such as the alert or redirect
            // from admin removal.
            ObjectMapper mapper = new ObjectMapper();
            try {
                model = mapper.readValue(
                        controller.getRequest().getReader(), InputMultiSelectTwoPaginationModel.class);
                model.setJsCode(null);

                // The request's input name picks the target. Names of the three paged panels, plus
                // the template panel, select curPanel. The names of the two switches and the
                // default template select call their update methods directly and leave curPanel
                // null.
                InputMultiSelectTwoPaginationPanel curPanel = null;
                if (admins != null && admins.getName().equals(model.getInputName())) {
                    curPanel = admins;
                } else if (childGroups != null && childGroups.getName().equals(model.getInputName())) {
                    curPanel = childGroups;
                } else if (users != null && users.getName().equals(model.getInputName())) {
                    curPanel = users;
                } else if (reviewTemplates.getName().equals(model.getInputName())) {
                    curPanel = reviewTemplates;
                } else if (allUsers != null && allUsers.getName().equals(model.getInputName())) {
                    updateAllUsers();
                } else if (allReviewTemplates.getName().equals(model.getInputName())) {
                    updateAllReviewTemplates();
                } else if (defaultReviewTemplate.getName().equals(model.getInputName())) {
                    updateDefaultReviewTemplates();
                }

                if (curPanel != null) {
                    // ADD and REMOVE run the panel's stored callbacks, which read this model. The
                    // filter and paging actions only change panel state, which print then renders.
                    switch (model.getAction()) {
                        case ADD:
                            curPanel.addItemsToCurrent();
                            break;
                        case REMOVE:
                            curPanel.removeItemsFromCurrent();
                            break;
                        // FILTER_AVAILABLE and HIDE_DISABLED set the same available-side state.
                        // MOVETOPAGE_AVAILABLE also moves to a page. The current side has no
                        // hide-disabled setting.
                        case FILTER_AVAILABLE:
                            curPanel.setAvailableFilterStr(model.getFilterStr());
                            curPanel.setHideDisabled(model.isHideDisabled());
                            break;
                        case FILTER_CURRENT:
                            curPanel.setCurrentFilterStr(model.getFilterStr());
                            break;
                        case MOVETOPAGE_AVAILABLE:
                            curPanel.setAvailableFilterStr(model.getFilterStr());
                            curPanel.setHideDisabled(model.isHideDisabled());
                            curPanel.moveToPageAvailable(model.getPageNumber());
                            break;
                        case MOVETOPAGE_CURRENT:
                            curPanel.moveToPageCurrent(model.getPageNumber());
                            break;
                        case HIDE_DISABLED:
                            curPanel.setAvailableFilterStr(model.getFilterStr());
                            curPanel.setHideDisabled(model.isHideDisabled());
                            break;
                        default:
                            break;
                    }
                }
            } catch (IOException e) {
                // A read failure is only logged. model then keeps its earlier value, null in a
                // fresh instance, which print checks before writing any fragment.
                LOG.error(e.getMessage(), e);
            }
        } else {
            // Finds the first tab whose forms report a submission. tabIndex counts the tabs before
            // it, so a submit in the file subscription tab gives 2. The cast holds because every
            // tab added in this class is a SettingsFormTab.
            AbstractTab submittedTab = null;
            List<AbstractTab> tabs = groupPrefsTabControl.getTabs();
            int tabIndex = 0;
            for (AbstractTab tab : tabs) {
                if (((SettingsFormTab)tab).wasSubmitted()) {
                    submittedTab = tab;
                    break;
                }
                tabIndex++;
            }
            if (null != submittedTab) {
                // Changes apply only when form filling succeeded. The tab index below is recorded
                // either way, so a failed submit reopens the same tab.
                if (fillFormSuccessful) {
                    if (GROUP_GENERAL_TAB_TOKEN.equals(submittedTab.getToken())) {
                        // The main form and the child-group form share the general tab, so each is
                        // checked separately.
                        if (this.form.wasSubmitted()) {
                            updateGeneral();
                        }

                        if (currentUser.canCreateChildGroups() && newChildGroupForm != null &&
                                newChildGroupForm.wasSubmitted()) {
                            updateChildGroup();
                        }
                    } else if("REVIEW_GROUP_SUBSCRIPTION_TAB_TOKEN".equals(submittedTab.getToken())) {
                        // Only the first submitted form in the tab is handled. Its list position
                        // is the formIndex that maps to its collapsed entry and its input names.
                        if ( canEditSubscriptions )  {
                            for( int formIndex = 0; formIndex < reviewSubscriptionForms.size(); formIndex++ ) {
                                Form form = reviewSubscriptionForms.get( formIndex );
                                if( form.wasSubmitted() ) {
                                    updateReviewSubscription(form, formIndex);
                                    break;
                                }
                            }
                        }
                    } else if("FILE_GROUP_SUBSCRIPTION_TAB_TOKEN".equals(submittedTab.getToken())) {
                        if ( canEditSubscriptions )  {
                            for( int formIndex = 0; formIndex < fileSubscriptionForms.size(); formIndex++ ) {
                                Form form = fileSubscriptionForms.get( formIndex );
                                if( form.wasSubmitted() ) {
                                    updateFileSubscription(form, formIndex);
                                    break;
                                }
                            }
                        }
                    } else if("TEMPLATE_GROUP_SUBSCRIPTION_TAB_TOKEN".equals(submittedTab.getToken())){
                        if ( canEditSubscriptions )  {
                            for( int formIndex = 0; formIndex < templateSubscriptionForms.size(); formIndex++ ) {
                                Form form = templateSubscriptionForms.get( formIndex );
                                if( form.wasSubmitted() ) {
                                    updateTemplateSubscription(form, formIndex);
                                    break;
                                }
                            }
                        }
                    }
                    // After a handled submit with no errors, caches are purged, the group-parent
                    // cache is cleared and the forms are regenerated, so the next render shows
                    // stored state.
                    if (!controller.haveErrors()) {
                        engine.purgeCaches(true);
                        Engine.clearGroupParentsCache();
                        controller.formsRegenerate();
                    }
                }
                activeTabIndex = tabIndex;
            }
            // Sync groups get a warning that edits may be overwritten. The wording depends on
            // whether the sync came from a remote system.
            if (group != null && group.getType() == GroupDescription.GroupType.SYNC) {
                if(group.syncedFromRemoteSystem()) {
                    controller.appendWarning(GROUP_WAS_CREATED_BY_REMOTE_SYSTEM);
                } else {
                    controller.appendWarning(GROUP_WAS_CREATED_BY_SYNC_PROCESS);
                }
            }
        }
    }

    /**
     * The built-in all-users group stands for "all users". Move-all adds it as a child unless it
     * is already one; otherwise it is removed. Full administrators may do this, and so may group
     * admins when a model is present.
     */
    private void updateAllUsers() {
        if (currentUser.isAdministrator() ||
            (engine.usersGroupAdmins(group).contains(currentUser) && model != null)) {
            GroupDescription builtInGroup = engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);
            if (model.isMoveAll()) {
                List<GroupDescription> existing = engine.groupsByParentGroup(group);
                if (!existing.contains(builtInGroup)) {
                    engine.groupMemberAdd(group, builtInGroup);
                }
            } else {
                engine.groupMemberRemove(group, builtInGroup);
            }
        }
    }

    /**
     * Move-all sets the group's all-templates flag and removes every explicit template link.
     * Otherwise it clears the flag and resets the default template id to 0. The group is saved in
     * both cases.
     */
    private void updateAllReviewTemplates() {
        if (model == null) {
            return;
        }
        List<ReviewTemplate> existing = engine.templatesByGroup(group);
        if (model.isMoveAll()) {
            group.setAllTemplates(true);
            // Iterates over a copy of the linked templates while removing them.
            List<ReviewTemplate> removed = new ArrayList<ReviewTemplate>(existing);
            for (ReviewTemplate reviewTemplate : removed) {
                engine.groupTemplateRemove(group, reviewTemplate);
            }
        } else {
            group.setAllTemplates(false);
            // Turning "all templates" off also clears the default. Any template list the group had
            // is gone, so the default could point outside it.
            group.setDefaultReviewTemplateId(0);
        }
        group.save(true);
    }

    /**
     * Sets the default template from the first item in the model. An id that does not parse
     * becomes 0. The id is stored only if the template loads and is among the group's templates;
     * otherwise the default becomes 0. An empty item list changes nothing.
     */
    private void updateDefaultReviewTemplates() {
        if (model == null || model.getItems().isEmpty()) {
            return;
        }
        int reviewTemplateId = NumberUtils.parseInteger(model.getItems().get(0), 0);
        ReviewTemplate defaultTemplate = (ReviewTemplate)engine.loadById(ReviewTemplateData.class, reviewTemplateId);
        List<ReviewTemplate> reviewTemplateObjectsByGroup = getReviewTemplateObjsByGroup();

        if (defaultTemplate != null && reviewTemplateObjectsByGroup.contains(defaultTemplate)) {
            group.setDefaultReviewTemplateId(defaultTemplate.getId());
        } else {
            group.setDefaultReviewTemplateId(0);
        }
        group.save(true);
    }

    /**
     * Checks that the title is unique only when the title changed and duplicate names are not
     * allowed. An error returns before any field is set, so nothing is saved.
     */
    private void updateGeneral() {
        if (!group.getTitle().equals(title.getValue())) {
            if (!engine.getSystemGlobals().getAllowDuplicateGroupNames() &&
                !engine.isGroupNameUnique(title.getValue())) {
                controller.appendError("Group with name '" + title.getValue() + "' already exists");
                return;
            }
        }

        group.setTitle(title.getValue());
        group.setDescription(description.getValue());
        group.setLdapDN(ldapDN != null ? ldapDN.getValue() : null);
        group.setReportingOnly(!associateReviews.getValueBoolean());
        group.setActive(active.getValueBoolean());
        group.setReviewPool(includeReviewPools.getValueBoolean());
        group.save(true);
    }

    /**
     * Refuses the new child group when duplicate names are not allowed and the title is taken.
     * Otherwise the form creates the group, a message is added and the forms are regenerated.
     */
    private void updateChildGroup() {
        if (!engine.getSystemGlobals().getAllowDuplicateGroupNames()) {
            if (!engine.isGroupNameUnique(newChildGroupForm.getGroupTitle())) {
                controller.appendError("Group with name '" + newChildGroupForm.getGroupTitle() + "' already exists");
                return;
            }
        }

        newChildGroupForm.doSubmit(controller);
        controller.appendMessage("Created Child Group '" + newChildGroupForm.getGroupTitle() + "'");
        controller.formsRegenerate();
    }

    /**
     * Reads the form's inputs by their formIndex-suffixed names. An author id that does not parse
     * becomes 0. Delete is handled before the author check, so deleting an entry does not need a
     * valid author. The quantity given also limits how many of the entry's subscriptions are
     * deleted.
     */
    private void updateReviewSubscription(Form form, int formIndex) {
        InputCombo<?> inputAuthor = (InputCombo<?>)form.getInputByName("REVIEW_GROUP_SUBSCRIPTION_INPUT_AUTHOR_TOKEN" + formIndex);
        InputSubscriberRole inputRole = (InputSubscriberRole)form.getInputByName("REVIEW_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN" + formIndex);
        InputInteger inputQuantity = (InputInteger)form.getInputByName("REVIEW_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN" + formIndex);

        User author = engine.loadEngineObjectById( User.class, NumberUtils.parseInteger( inputAuthor.getValue(), 0 ) );
        Role role = inputRole.getRole( engine );
        int quantity = inputQuantity.getIntValue( 1 );

        if( "Delete".equals( form.getSubmittedButton() ) ) {
            deleteSubscriptions(collapsedReviewGroupSubscriptions, formIndex, quantity);
            controller.appendMessage("Group subscription was deleted.");
        } else {
            if(author == null) {
                controller.appendError( "Unknown Collaborator username was specified." );
            } else if( group == null ) {
                controller.appendError( "Unknown group was specified." );
            } else if( "Create New".equals( form.getSubmittedButton() ) ) {
                if (canCreateReviewSubscriptions(author, role)) {
                    createReviewSubscriptions(author, role, quantity);
                    controller.appendMessage("Group subscription was created.");
                } else {
                    controller.appendError("This group already has a subscription.");
                }
            } else if( "Update".equals( form.getSubmittedButton() ) ) {
                if (canUpdateReviewSubscriptions(formIndex, author, role)) {
                    updateReviewSubscriptions(formIndex, author, role, quantity);
                    controller.appendMessage("Group subscription was updated.");
                } else {
                    controller.appendError("This group already has a subscription.");
                }
            }
        }
    }

    /**
     * Creation is allowed unless an entry already has the same author and role objects. With no
     * entries at all it is always allowed.
     */
    private boolean canCreateReviewSubscriptions(User author, Role role) {
        if (WelvitroUtils.isEmpty(collapsedReviewGroupSubscriptions)) {
            return true;
        }
        for (ReviewGroupSubscriptions reviewGroupSubscriptions : collapsedReviewGroupSubscriptions) {
            if ((reviewGroupSubscriptions.getAuthor() == author) && (reviewGroupSubscriptions.getRole() == role)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates quantity separate subscriptions for this group; a quantity of 0 creates none.
     */
    private void createReviewSubscriptions(User author, Role role, int quantity) {
        for (int i = 0; i < quantity; i++) {
            engine.subscriptionCreate(null, group, role, author, null, null);
        }
    }

    /**
     * Allowed only when formIndex names an existing entry and no other entry has the same author
     * and role. The create form's index equals the list size, so it always fails here, as does an
     * empty list. The target entry is skipped by equals, which matches only itself because the
     * collapsed entries are all distinct.
     */
    private boolean canUpdateReviewSubscriptions(int formIndex, User author, Role role) {
        if (!WelvitroUtils.isEmpty( collapsedReviewGroupSubscriptions ) && collapsedReviewGroupSubscriptions.size() > formIndex) {
            ReviewGroupSubscriptions targetReviewGroupSubscriptions = collapsedReviewGroupSubscriptions.get(formIndex);

            for (ReviewGroupSubscriptions reviewGroupSubscriptions : collapsedReviewGroupSubscriptions) {
                if (reviewGroupSubscriptions.equals(targetReviewGroupSubscriptions)) {
                    continue;
                }
                if( (reviewGroupSubscriptions.getAuthor() == author) && (reviewGroupSubscriptions.getRole() == role) ) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the new author and role on every subscription of the entry, then adjusts the count to
     * quantity. Example: 3 subscriptions and quantity 5 gives an extra count of 2, so 2 are
     * created. Quantity 1 gives -2, so the first 2 of this entry are deleted.
     */
    private void updateReviewSubscriptions(int formIndex, User author, Role role, int quantity) {
        if (!WelvitroUtils.isEmpty( collapsedReviewGroupSubscriptions ) && collapsedReviewGroupSubscriptions.size() > formIndex) {
            List<Subscription> subscriptions = collapsedReviewGroupSubscriptions.get( formIndex ).getSubscriptions();
            for (Subscription reviewSubscription : subscriptions) {
                reviewSubscription.setAuthor(author);
                reviewSubscription.setRole(role);
            }
            int extraSubscriptionsCount = quantity - subscriptions.size();
            if (extraSubscriptionsCount >= 0) {
                createReviewSubscriptions(author, role, extraSubscriptionsCount);
            } else {
                deleteSubscriptions(collapsedReviewGroupSubscriptions, formIndex, Math.abs(extraSubscriptionsCount));
            }
        }
    }

    /**
     * Reads the file form's inputs by suffixed name. Delete runs before any checks. Create and
     * Update need a non-blank pattern and a loaded group.
     */
    private void updateFileSubscription(Form form, int formIndex) {
        InputText inputFilePattern = (InputText)form.getInputByName("FILE_GROUP_SUBSCRIPTION_INPUT_FILE_TOKEN" + formIndex);
        InputSubscriberRole inputRole = (InputSubscriberRole)form.getInputByName("FILE_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN" + formIndex);
        InputInteger inputQuantity = (InputInteger)form.getInputByName("FILE_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN" + formIndex);

        String filePattern = inputFilePattern.getValue();
        Role role = inputRole.getRole( engine );
        int quantity = inputQuantity.getIntValue( 1 );

        if( "Delete".equals( form.getSubmittedButton() ) ) {
            deleteSubscriptions(collapsedFileGroupSubscriptions, formIndex, quantity);
            controller.appendMessage("Group subscription was deleted.");
        } else {
            if(StringUtils.isBlank(filePattern)) {
                controller.appendError( "You must specify a valid Ant-style expression as files pattern." );
            } else if( group == null ) {
                controller.appendError( "Unknown group was specified." );
            } else if( "Create New".equals( form.getSubmittedButton() ) ) {
                if (canCreateFileSubscriptions(filePattern, role)) {
                    createFileSubscriptions(filePattern, role, quantity);
                    controller.appendMessage("Group subscription was created.");
                } else {
                    controller.appendError("This group already has a subscription.");
                }
            } else if( "Update".equals( form.getSubmittedButton() ) ) {
                if (canUpdateFileSubscriptions(formIndex, filePattern, role)) {
                    updateFileSubscriptions(formIndex, filePattern, role, quantity);
                    controller.appendMessage("Group subscription was updated.");
                } else {
                    controller.appendError("This group already has a subscription.");
                }
            }
        }
    }

    /**
     * Refuses creation when an entry has an equal pattern (compared with Objects.equals, which
     * handles null) and the same role object.
     */
    private boolean canCreateFileSubscriptions(final String filePattern, final Role role) {
        if (WelvitroUtils.isEmpty(collapsedFileGroupSubscriptions)) {
            return true;
        }
        for (FileGroupSubscriptions fileGroupSubscriptions : collapsedFileGroupSubscriptions) {
            if (Objects.equals(fileGroupSubscriptions.getFilePattern(), filePattern) && (fileGroupSubscriptions.getRole() == role)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates quantity file subscriptions with only the pattern and role set.
     */
    private void createFileSubscriptions(final String filePattern, final Role role, final int quantity) {
        for (int i = 0; i < quantity; i++) {
            engine.subscriptionCreate(null, group, role, null, filePattern, null);
        }
    }

    /**
     * Same rule as the review check: a valid existing index, and no other entry with an equal
     * pattern and the same role.
     */
    private boolean canUpdateFileSubscriptions(final int formIndex, final String filePattern, final Role role) {
        if(!WelvitroUtils.isEmpty( collapsedFileGroupSubscriptions ) && collapsedFileGroupSubscriptions.size() > formIndex) {
            FileGroupSubscriptions targetFileGroupSubscriptions = collapsedFileGroupSubscriptions.get(formIndex);

            for (FileGroupSubscriptions fileGroupSubscriptions : collapsedFileGroupSubscriptions) {
                if (fileGroupSubscriptions.equals(targetFileGroupSubscriptions)) {
                    continue;
                }
                if (Objects.equals(fileGroupSubscriptions.getFilePattern(), filePattern) && (fileGroupSubscriptions.getRole() == role)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Rewrites pattern and role on the entry's subscriptions, then creates or deletes the
     * difference between quantity and the current count, as in the review case.
     */
    private void updateFileSubscriptions(final int formIndex, final String filePattern, final Role role, final int quantity) {
        if(!WelvitroUtils.isEmpty( collapsedFileGroupSubscriptions ) && collapsedFileGroupSubscriptions.size() > formIndex) {
            List<Subscription> subscriptions = collapsedFileGroupSubscriptions.get(formIndex).getSubscriptions();
            for (Subscription fileSubscription : subscriptions) {
                fileSubscription.setFilePattern(filePattern);
                fileSubscription.setRole(role);
            }
            int extraSubscriptionsCount = quantity - subscriptions.size();
            if (extraSubscriptionsCount >= 0) {
                createFileSubscriptions(filePattern, role, extraSubscriptionsCount);
            } else {
                deleteSubscriptions(collapsedFileGroupSubscriptions, formIndex, Math.abs(extraSubscriptionsCount));
            }
        }
    }

    /**
     * Reads the template form's inputs by suffixed name. A template id that does not parse becomes
     * 0. Delete runs before the template check.
     */
    private void updateTemplateSubscription(final Form form, int formIndex) {
        InputCombo<?> inputTemplate = (InputCombo<?>)form.getInputByName( "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_TEMPLATE_TOKEN" + formIndex );
        InputSubscriberRole inputRole = (InputSubscriberRole)form.getInputByName( "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN" + formIndex );
        InputInteger inputQuantity = (InputInteger)form.getInputByName( "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN" + formIndex );

        ReviewTemplate template = engine.loadEngineObjectById( ReviewTemplate.class, NumberUtils.parseInteger( inputTemplate.getValue(), 0 ) );
        Role role = inputRole.getRole(engine);
        int quantity = inputQuantity.getIntValue(1);

        if( "Delete".equals( form.getSubmittedButton() ) ) {
            deleteSubscriptions(collapsedTemplateGroupSubscriptions, formIndex, quantity);
            controller.appendMessage("Group subscription was deleted.");
        } else {
            if( template == null ) {
                controller.appendError( "Unknown template was specified." );
            } else if( group == null ) {
                controller.appendError( "Unknown group was specified." );
            } else if( "Create New".equals( form.getSubmittedButton() ) ) {
                if (canCreateTemplateSubscriptions(template, role)) {
                    createTemplateSubscriptions(template, role, quantity);
                    controller.appendMessage("Group subscription was created.");
                } else {
                    controller.appendError("This group already has a subscription.");
                }
            } else if( "Update".equals( form.getSubmittedButton() ) ) {
                if (canUpdateTemplateSubscriptions(formIndex, template, role)) {
                    updateTemplateSubscriptions(formIndex, template, role, quantity);
                    controller.appendMessage("Group subscription was updated.");
                } else {
                    controller.appendError("This group already has a subscription.");
                }
            }
        }
    }

    /**
     * Refuses creation when an entry already has the same template and role objects.
     */
    private boolean canCreateTemplateSubscriptions(final ReviewTemplate template, final Role role) {
        if (WelvitroUtils.isEmpty(collapsedTemplateGroupSubscriptions)) {
            return true;
        }
        for (TemplateGroupSubscriptions templateGroupSubscriptions : collapsedTemplateGroupSubscriptions) {
            if ((templateGroupSubscriptions.getTemplate() == template) && (templateGroupSubscriptions.getRole() == role)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates quantity template subscriptions with only the template and role set.
     */
    private void createTemplateSubscriptions(final ReviewTemplate template, final Role role, final int quantity) {
        for (int i = 0; i < quantity; i++) {
            engine.subscriptionCreate(null, group, role, null, null, template);
        }
    }

    /**
     * Allowed only for an existing entry index with no other entry matching both template and
     * role.
     */
    private boolean canUpdateTemplateSubscriptions(final int formIndex, final ReviewTemplate template, final Role role) {
        if(!WelvitroUtils.isEmpty( collapsedTemplateGroupSubscriptions ) && collapsedTemplateGroupSubscriptions.size() > formIndex) {
            TemplateGroupSubscriptions targetTemplateGroupSubscriptions = collapsedTemplateGroupSubscriptions.get(formIndex);

            for (TemplateGroupSubscriptions templateGroupSubscriptions : collapsedTemplateGroupSubscriptions) {
                if (templateGroupSubscriptions.equals(targetTemplateGroupSubscriptions)) {
                    continue;
                }
                if ((templateGroupSubscriptions.getTemplate() == template) && (templateGroupSubscriptions.getRole() == role)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Rewrites template and role on the entry's subscriptions, then creates or deletes the
     * difference between quantity and the current count.
     */
    private void updateTemplateSubscriptions(final int formIndex, final ReviewTemplate template, final Role role, final int quantity) {
        if(!WelvitroUtils.isEmpty( collapsedTemplateGroupSubscriptions ) && collapsedTemplateGroupSubscriptions.size() > formIndex) {
            List<Subscription> subscriptions = collapsedTemplateGroupSubscriptions.get(formIndex).getSubscriptions();
            for (Subscription templateSubscription : subscriptions) {
                templateSubscription.setTemplate(template);
                templateSubscription.setRole(role);
            }
            int extraSubscriptionsCount = quantity - subscriptions.size();
            if (extraSubscriptionsCount >= 0) {
                createTemplateSubscriptions(template, role, extraSubscriptionsCount);
            } else {
                deleteSubscriptions(collapsedTemplateGroupSubscriptions, formIndex, Math.abs(extraSubscriptionsCount));
            }
        }
    }

    /**
     * Deletes subscriptions from the entry at formIndex. If quantity is at least the entry's size,
     * all are deleted; otherwise the first quantity are. For example, 5 subscriptions with
     * quantity 2 deletes positions 0 and 1. An empty list or an index past the end, such as a
     * create form's, deletes nothing.
     */
    private void deleteSubscriptions(final List<? extends GroupSubscriptions> groupSubscriptions, final int formIndex, final int quantity) {
        if(!WelvitroUtils.isEmpty( groupSubscriptions ) && groupSubscriptions.size() > formIndex) {
            List<Subscription> subscriptionsForDeleting = groupSubscriptions.get(formIndex).getSubscriptions();
            if (subscriptionsForDeleting.size() <= quantity) {
                for (Subscription subscriptionForDeleting : subscriptionsForDeleting) {
                    subscriptionForDeleting.delete();
                }
            } else {
                for (int i = 0; i < quantity; i++) {
                    subscriptionsForDeleting.get(i).delete();
                }
            }
        }
    }

    /**
     * For an asynchronous request with a model, writes only a fragment chosen by the request's
     * input name. Otherwise, when a group is loaded, writes the full tab control.
     */
    public void print(HtmlWriter out) throws IOException, CollabException {
        if (controller.isAsyncCall() && model != null) {
            InputMultiSelectTwoPaginationPanel curPanel = null;
            if (admins != null && admins.getName().equals(model.getInputName())) {
                curPanel = admins;
            } else if (childGroups != null && childGroups.getName().equals(model.getInputName())) {
                curPanel = childGroups;
            } else if (users != null && users.getName().equals(model.getInputName())) {
                curPanel = users;
            } else if (reviewTemplates.getName().equals(model.getInputName())) {
                curPanel = reviewTemplates;
            } else if (allReviewTemplates.getName().equals(model.getInputName())) {
                // Answer to the all-templates switch. Move-all appends one option per template the
                // group may use to the default template select; otherwise the select is emptied
                // down to its first option.
                StringBuilder jsFunction = new StringBuilder();
                if (model.isMoveAll()) {
                    List<ReviewTemplate> templateList = getReviewTemplateObjsByGroup();
                    for(ReviewTemplate template : templateList) {
                        // Each display name is HTML-escaped and then JavaScript-escaped, because
                        // it is placed as HTML inside a double-quoted script string.
                        jsFunction.append(
                            "$('#").append(defaultReviewTemplate.getName()).append("')")
                            .append(".append(\"<option value='").append(template.getId()).append("'>")
                            .append(StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(template.getDisplayName())))
                            .append("</option>\");");
                    }
                }
                else {
                    // remove all other options besides first one
                    jsFunction.append("$('#").append(defaultReviewTemplate.getName()).append("').find('option').not(':first').remove();");
                }
                out.println(jsFunction.toString());
                // Returns early, so no jsCode is written for this switch.
                return;
            }

            if (curPanel != null) {
                // ADD, REMOVE, FILTER_CURRENT and MOVETOPAGE_CURRENT redraw the current side.
                // FILTER_AVAILABLE, MOVETOPAGE_AVAILABLE and HIDE_DISABLED redraw the available
                // side.
                switch (model.getAction()) {
                    case ADD:
                        curPanel.printCurrentItems(out);
                        break;
                    case REMOVE:
                        curPanel.printCurrentItems(out);
                        break;
                    case FILTER_AVAILABLE:
                        curPanel.printAvailableItems(out);
                        break;
                    case FILTER_CURRENT:
                        curPanel.printCurrentItems(out);
                        break;
                    case MOVETOPAGE_AVAILABLE:
                        curPanel.printAvailableItems(out);
                        break;
                    case MOVETOPAGE_CURRENT:
                        curPanel.printCurrentItems(out);
                        break;
                    case HIDE_DISABLED:
                        curPanel.printAvailableItems(out);
                        break;
                    default:
                        break;
                }
            }
            // Script set during this request, such as the admin-removal alert or redirect, is
            // written after the list markup.
            if (!StringUtils.isEmpty(model.getJsCode())) {
                out.println(model.getJsCode());
            }
        } else if (group != null) {
            // Opens the tab recorded by doPageLoad, then resets the index so a later render starts
            // at the first tab.
            groupPrefsTabControl.setActiveTabIndex(activeTabIndex);
            activeTabIndex = INVALID_INDEX;
            groupPrefsTabControl.emit(out);
        }
    }

    /**
     * Writes one script block. User and template data stores are written only when subscriptions
     * are editable, matching the combos that were given store names; the sync listeners are always
     * written.
     */
    void emitPageSpecificHeaders(HtmlWriter out) throws IOException {
        out.printJavaScriptStart();
        if (canEditSubscriptions) {
            emitUserDataStore(out);
            emitTemplateDataStore(out);
        }
        emitComboBoxSyncListeners(out);
        out.printJavaScriptEnd();
    }

    /**
     * Authors of existing entries are passed as forced users next to the participant list, so each
     * existing form's author can be shown even if that user is not in the list.
     */
    private void emitUserDataStore(HtmlWriter out) throws IOException {
        List<User> forcedUsers = new ArrayList<User>();
        for (ReviewGroupSubscriptions reviewGroupSubscriptions : collapsedReviewGroupSubscriptions) {
            User author = reviewGroupSubscriptions.getAuthor();
            if ( author != null ) {
                forcedUsers.add( author );
            }
        }
        List<User> users = engine.usersPossibleReviewParticipants(null);
        DataStoreWriter.printUserDataStore(getClass(), out, users, forcedUsers);
    }

    /**
     * Templates of existing entries are passed as forced templates next to the active template
     * list, so each existing form's template can be shown even if it is not in the list.
     */
    private void emitTemplateDataStore(HtmlWriter out) throws IOException {
        List<ReviewTemplate> forcedTemplates = new ArrayList<ReviewTemplate>();
        for (TemplateGroupSubscriptions templateGroupSubscriptions : collapsedTemplateGroupSubscriptions) {
            ReviewTemplate template = templateGroupSubscriptions.getTemplate();
            if (template!= null ) {
                forcedTemplates.add( template );
            }
        }
        List<ReviewTemplate> templates = engine.getReviewTemplatesList(Engine.ReviewTemplateActiveState.onlyActive, 1000);
        DataStoreWriter.printTemplateDataStore(getClass(), out, templates, forcedTemplates);
    }

    /**
     * Emits one sync listener per tab, each given the combos collected for that tab.
     */
    private void emitComboBoxSyncListeners(HtmlWriter out) throws IOException {
        DataStoreWriter.emitComboBoxSyncListener(out, "REVIEW_GROUP_SUBSCRIPTION_TAB_TOKEN", userCombos);
        DataStoreWriter.emitComboBoxSyncListener(out, "TEMPLATE_GROUP_SUBSCRIPTION_TAB_TOKEN", templateCombos);
    }
}
