/*
 * Renders and handles the administrator's user-management page as a tab control with a Manage tab
 * (create-user form, list options, paged user table) and a Statistics tab (aggregate user counts).
 * doInit restores sort order, filter, login search text, page size and page number from page
 * state. It counts the users that match, clamps the page number, builds the forms and passes the
 * same settings to both tabs. print only emits what doInit built, so doInit must run first.
 * doAdminPageLoad handles either a submitted create-user form or a force-log-off request carried
 * in URL parameters; the user list query itself runs when the Manage tab prints.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.UserData;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.forms.NewUserForm;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.html.IconBG;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.html.UserActivityIcon;
import com.welvitro.ccollab.html.UserTypeIcon;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemService;
import com.welvitro.ccollab.statistic.UsersStatistic;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.collections.Pair;
import com.welvitro.database.CriteriaDateFilter;
import com.welvitro.database.CriteriaFilter;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.PaginatorForm;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnHtmlObject;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Admin wizard page whose instance fields hold the list settings for the current request; doInit
 * overwrites each of them from page state before any rendering.
 */
public class AdminUsers extends AbstractAdminWizardPage {
    private NewUserForm createUserForm;
    private UserListOptionsForm userListOptionsForm;
    private PaginatorForm topPaginatorForm;
    private PaginatorForm bottomPaginatorForm;
    private UserListSortOrder currentSortOrder = DEFAULT_USER_LIST_SORT;
    private UserListFilter currentUserFilter = DEFAULT_USER_LIST_FILTER;
    private String currentSearchUserByName = "";
    /**
     * The initial 10 is replaced in doInit, where the page-state default is "100", so 10 only
     * holds before initialisation.
     */
    private Integer currentItemsPerPage = 10;
    private Integer currentPage = 1;

    /**
     * URL parameter names for the log-off link built in printUserManage and read back in
     * doAdminPageLoad.
     */
    private static final String PAGE_PARAM_ACTION = "action";
    private static final String PAGE_PARAM_USERID = "userid";
    /**
     * Page-state keys; the sort, filter and search keys are also the input names in
     * UserListOptionsForm, so keep both uses in step when renaming.
     */
    private static final String PAGE_STATE_USER_LIST_SORT = "userListSort";
    private static final String PAGE_STATE_USER_LIST_FILTER = "userListFilter";
    private static final String PAGE_STATE_SEARCH_USER_NAME = "searchByUserName";
    private static final String PAGE_STATE_ITEMS_PER_PAGE = "itemsPerPage";
    private static final String PAGE_STATE_PAGE_NUMBER = "pageNumber";
    /**
     * These defaults are also the fallbacks of the enums' getFromValue methods.
     */
    private static final UserListSortOrder DEFAULT_USER_LIST_SORT = UserListSortOrder.LOGIN_ASC;
    private static final UserListFilter DEFAULT_USER_LIST_FILTER = UserListFilter.HIDE_DISABLED;
    /**
     * Value of the "action" parameter that makes doAdminPageLoad force a user's logout.
     */
    private static final String PAGE_ACTION_FORCE_LOGOFF = "force-log-off";
    private static final String USER_LIST_OPTIONS_FORM_NAME = "userOpts";
    private TabControl usersTabControl;
    /**
     * Tab tokens; printTabContent picks what to render by comparing the tab title to these
     * case-insensitively, and doInit passes matching titles.
     */
    private static final String MANAGE_TOKEN = "Manage";
    private static final String STATISTICS_TOKEN = "Statistics";

    @Override
    public String getPageTitle() {
        return "Users";
    }

    @Override
    public IconImage getIcon() {
        return IconImage.USER;
    }

    @Override
    public String getHelpContextToken() {
        return "admin-users";
    }

    /**
     * Returns the superclass reason when it is non-empty; otherwise returns a message only when
     * the feature set is the demo-server one, and null in every other case.
     */
    @Override
    public String getWhyNotEnabled(User currentUser) {
        return StringUtils.defaultIfEmpty(super.getWhyNotEnabled(currentUser),
                (Product.getFeatures() instanceof FeatureSetDemoServer ? "User Admin page is not supported in " + Product.getFeatures().getName() : null));
    }

    @Override
    public void doInit() throws CollabException {
        super.doInit();
        // An empty or unrecognised stored value resolves to the default passed to getFromValue, so
        // a first visit sorts by login ascending and hides disabled users.
        currentSortOrder = UserListSortOrder.getFromValue(registerPageState(PAGE_STATE_USER_LIST_SORT, ""));
        currentUserFilter = UserListFilter.getFromValue(registerPageState(PAGE_STATE_USER_LIST_FILTER, ""));
        currentSearchUserByName = registerPageState(PAGE_STATE_SEARCH_USER_NAME, "");
        // A stored value that is not numeric makes Integer.valueOf throw NumberFormatException
        // here.
        currentItemsPerPage = Integer.valueOf(registerPageState(PAGE_STATE_ITEMS_PER_PAGE, "100"));
        currentPage = Integer.valueOf(registerPageState(PAGE_STATE_PAGE_NUMBER, "1"));

        // The count uses the same criteria as the list query in printUserManage, so the
        // paginators' totals match the rows the table shows.
        int usersTotal = engine.findTotalNumObjectsWithFilter(User.class, getCurrentCriteriaFilter());
        int maxPageNumber = PaginatorForm.calculateMaxPageNumber(currentItemsPerPage, usersTotal);

        // Pulls the page back when a narrower filter or larger page size leaves the stored page
        // past the last one; there is no lower clamp here.
        currentPage = Math.min(currentPage, maxPageNumber);

        // The create-user form and both paginators post with action "go"; each form is registered
        // with addForm before the tabs receive it.
        createUserForm = new NewUserForm("newuser");
        createUserForm.setAction("go");
        addForm(createUserForm);

        // Built only after currentSortOrder, currentUserFilter and currentSearchUserByName are
        // restored, because the inner form reads them as its defaults.
        userListOptionsForm = new UserListOptionsForm();
        addForm(userListOptionsForm);

        topPaginatorForm = new PaginatorForm("topUserPaginator", currentPage, maxPageNumber, currentItemsPerPage, usersTotal, true, getUrlToSelf());
        topPaginatorForm.setAction("go");
        addForm(topPaginatorForm);

        bottomPaginatorForm = new PaginatorForm("bottomUserPaginator", currentPage, maxPageNumber, currentItemsPerPage, usersTotal, false, getUrlToSelf());
        bottomPaginatorForm.setAction("go");
        addForm(bottomPaginatorForm);

        usersTabControl = new TabControl("Users");

        // The Manage tab gets the create-user form, the options form and the bottom paginator; the
        // top paginator reaches it only through setUsersFormSetting.
        UsersFormTab manageTab = new UsersFormTab(MANAGE_TOKEN, "Manage", "Manage",
                new Form[]{createUserForm, userListOptionsForm, bottomPaginatorForm}, this);
        // The tab keeps its own copies of these values, and getCurrentCriteriaFilter builds a
        // fresh list on each call, so later changes to this page's fields do not reach the tab.
        manageTab.setUsersFormSetting(createUserForm, userListOptionsForm, currentSortOrder, getCurrentCriteriaFilter(), topPaginatorForm, bottomPaginatorForm, currentItemsPerPage, currentPage);
        usersTabControl.addTab(manageTab);

        // The Statistics tab receives the same settings, although printUsersStatistics reads only
        // the engine.
        UsersFormTab statisticsTab = new UsersFormTab(STATISTICS_TOKEN, "Statistics", "Statistics", new Form[]{null}, this);
        statisticsTab.setUsersFormSetting(createUserForm, userListOptionsForm, currentSortOrder, getCurrentCriteriaFilter(), topPaginatorForm, bottomPaginatorForm, currentItemsPerPage, currentPage);
        usersTabControl.addTab(statisticsTab);
    }

    /**
     * Builds the query criteria: the filter's fixed criteria plus a LIKE on login when search text
     * is present. Copying into a new ArrayList matters because the enum lists come from
     * Collections.emptyList, singletonList or Arrays.asList, none of which accepts add.
     */
    private List<CriteriaFilter> getCurrentCriteriaFilter() {
        List<CriteriaFilter> filterCriteriaList = new ArrayList<CriteriaFilter>();
        filterCriteriaList.addAll(currentUserFilter.criteria);
        if (StringUtils.isNotEmpty(currentSearchUserByName)) {
            filterCriteriaList.add(new CriteriaFilter("login", currentSearchUserByName, CriteriaFilter.Operator.LIKE, false));
        }
        return filterCriteriaList;
    }

    /**
     * Returns null on both branches, so the page always renders itself rather than handing off to
     * another controller.
     */
    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException {

        // Creation runs only when form filling succeeded and this particular form was submitted;
        // any other request falls through to the action check.
        if (fillFormSuccessful && createUserForm.wasSubmitted()) {
            createUserForm.doSubmit(this, false, false);
            // On errors the forms are regenerated so the user can correct the input; on success a
            // message is queued and the forms are regenerated with false.
            if (haveErrors()) {
                formsRegenerate();
            } else {
                appendMessage("The user has been successfully created");
                formsRegenerate(false);
            }
            return null;

        } else {
            String actionParm = getRequest().getParameter(PAGE_PARAM_ACTION);
            if (PAGE_ACTION_FORCE_LOGOFF.equals(actionParm)) {
                // The change permission is checked before the user is loaded or modified.
                assertCanChange();
                // A missing or non-numeric userid parses to 0; when no user is found, the null
                // check skips the update but the redirect still runs.
                User user = engine.loadEngineObjectById(User.class, NumberUtils.parseInteger(getRequest().getParameter(PAGE_PARAM_USERID), 0));
                if (user != null) {
                    // Recording a logout moves lastLogout past lastLogin, so the user no longer
                    // meets the "lastLogin greater than lastLogout" criterion of
                    // SHOW_ACTIVE_PER_LAST_HOUR.
                    user.setLastLogout("admin logoff");
                    user.save();
                    appendMessage("Successfully logged off " + user.getDisplayName() + ".");
                }
                // The redirect is sent after the change; an IOException while sending it is only
                // logged.
                try {
                    getResponse().sendRedirect(getUrlToSelf());
                } catch (IOException e) {
                    log.error(e);
                }
            }
            return null;
        }
    }

    /**
     * Depends on doInit having built usersTabControl; activeTabIndex chooses which tab is shown as
     * selected.
     */
    @Override
    public void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {
        usersTabControl.setActiveTabIndex(activeTabIndex);
        usersTabControl.emit(out);
    }

    /**
     * Each sort option carries a display title and a pair of database ordering columns and
     * direction, which printUserManage uses for the query; compare gives the matching in-memory
     * order.
     */
    private enum UserListSortOrder implements Comparator<User>, IDropDownItem {
        LOGIN_ASC("Login", new Pair<List<String>, String>(Arrays.asList("login"), "ASC")) {
            @Override
            public int compare(User a, User b) {
                return compareByStandardSecondaries(a.getLogin().compareTo(b.getLogin()), a, b);
            }
        },
        FULL_NAME_ASC("Display Name", new Pair<List<String>, String>(Arrays.asList("name"), "ASC")) {
            @Override
            public int compare(User a, User b) {
                return compareByStandardSecondaries(a.getDisplayName().compareTo(b.getDisplayName()), a, b);
            }
        },
        LAST_ACTIVITY_ASC("Last Activity (oldest first)", new Pair<List<String>, String>(Arrays.asList("lastActivity"), "ASC")) {
            @Override
            public int compare(User a, User b) {
                return compareByStandardSecondaries(a.getLastActivity().compareTo(b.getLastActivity()), a, b);
            }
        },
        LAST_ACTIVITY_DESC("Last Activity (most recent first)", new Pair<List<String>, String>(Arrays.asList("lastActivity"), "DESC")) {
            @Override
            public int compare(User a, User b) {
                // Only the primary key is reversed; ties still fall back to ascending login and
                // then ascending id.
                return compareByStandardSecondaries(b.getLastActivity().compareTo(a.getLastActivity()), a, b); // note `b`, `a` as arguments -- reversed direction
            }
        };

        private final String title;
        private final Pair<List<String>, String> criteria;

        /**
         * The enum constant name is the option value, and getFromValue maps it back to the
         * constant.
         */
        @Override
        public String getValue() {
            return name();
        }

        @Override
        public String getDisplayName() {
            return title;
        }

        @Override
        public String getHelpText() {
            return null;
        }

        public static UserListSortOrder getFromValue(String value) {
            return WelvitroUtils.getEnumFromValue(UserListSortOrder.class, value, DEFAULT_USER_LIST_SORT);
        }

        UserListSortOrder(String title, Pair<List<String>, String> criteria) {
            this.title = title;
            this.criteria = criteria;
        }

        /**
         * Breaks ties on login and then on id. For example, two users both displayed as "Ann" with
         * logins "ann2" and "ann1" compare by login, so "ann1" sorts first.
         */
        private static int compareByStandardSecondaries(int cmp, User a, User b) {
            if (cmp == 0) {
                cmp = a.getLogin().compareTo(b.getLogin());
                if (cmp == 0) {
                    cmp = a.getId().compareTo(b.getId());
                }
            }
            return cmp;
        }
    }

    /**
     * Each filter pairs database criteria, used for counting and querying, with an in-memory
     * predicate includeUser.
     */
    private enum UserListFilter implements IDropDownItem {
        SHOW_ALL("Show all users", Collections.<CriteriaFilter>emptyList()) {
            @Override
            public boolean includeUser(User user) {
                return true;
            }
        },
        /**
         * Keeps only rows whose active column equals Engine.CHAR_Y as a string.
         */
        HIDE_DISABLED("Hide disabled users", Collections.singletonList(new CriteriaFilter("active", Engine.CHAR_Y.toString(), CriteriaFilter.Operator.EQUAL, false))) {
            @Override
            public boolean includeUser(User user) {
                return user.isActive();
            }
        },
        /**
         * Four criteria, all required: lastLogin greater than lastLogout (flagged true, unlike the
         * others), active, login not "admin", and lastActivity at or after the hour-ago date
         * constant.
         */
        SHOW_ACTIVE_PER_LAST_HOUR("Show active now", Arrays.asList(new CriteriaFilter("lastLogin", "lastLogout", CriteriaFilter.Operator.GREATER_THAN, true),
                new CriteriaFilter("active", Engine.CHAR_Y.toString(), CriteriaFilter.Operator.EQUAL, false),
                new CriteriaFilter("login", "admin", CriteriaFilter.Operator.NOT_EQUAL, false),
                new CriteriaDateFilter("lastActivity", CriteriaDateFilter.FilterDateConstant.HOUR_AGO, CriteriaFilter.Operator.GREATER_EQUAL, false))) {
            @Override
            public boolean includeUser(User user) {
                return user.isFloatingSeat();
            }
        },
        /**
         * Like SHOW_ACTIVE_PER_LAST_HOUR but uses the month-ago date constant and has no
         * login/logout comparison.
         */
        SHOW_ACTIVE_USERS("Show active in past 30 days", Arrays.asList(
                new CriteriaFilter("active", Engine.CHAR_Y.toString(), CriteriaFilter.Operator.EQUAL, false),
                new CriteriaFilter("login", "admin", CriteriaFilter.Operator.NOT_EQUAL, false),
                new CriteriaDateFilter("lastActivity", CriteriaDateFilter.FilterDateConstant.MONTH_AGO, CriteriaFilter.Operator.GREATER_EQUAL, false))) {
            @Override
            public boolean includeUser(User user) {
                return user.isFixedSeat();
            }
        },
        SHOW_ADMINS("Show only administrators", Collections.singletonList(new CriteriaFilter("admin", Engine.CHAR_Y.toString(), CriteriaFilter.Operator.EQUAL, false))) {
            @Override
            public boolean includeUser(User user) {
                return user.isAdministrator();
            }
        },
        /**
         * Each "missing" filter matches rows whose column equals the empty string, while its
         * includeUser tests isBlank, which also accepts null and whitespace.
         */
        SHOW_NO_NAME("Show users missing name", Collections.singletonList(new CriteriaFilter("name", "", CriteriaFilter.Operator.EQUAL, false))) {
            @Override
            public boolean includeUser(User user) {
                return StringUtils.isBlank(user.getDisplayName());
            }
        },
        SHOW_NO_EMAIL("Show users missing email", Collections.singletonList(new CriteriaFilter("email", "", CriteriaFilter.Operator.EQUAL, false))) {
            @Override
            public boolean includeUser(User user) {
                return StringUtils.isBlank(user.getEmail());
            }
        },
        SHOW_NO_PHONE("Show users missing phone number", Collections.singletonList(new CriteriaFilter("phone", "", CriteriaFilter.Operator.EQUAL, false))) {
            @Override
            public boolean includeUser(User user) {
                return StringUtils.isBlank(user.getPhone());
            }
        };

        /**
         * Implemented by each constant; the filtering in this file goes through the database
         * criteria instead.
         */
        public abstract boolean includeUser(User who);

        private final String title;
        private final List<CriteriaFilter> criteria;

        @Override
        public String getValue() {
            return name();
        }

        @Override
        public String getDisplayName() {
            return title;
        }

        @Override
        public String getHelpText() {
            return null;
        }

        UserListFilter(String title, List<CriteriaFilter> criteria) {
            this.title = title;
            this.criteria = criteria;
        }

        public static UserListFilter getFromValue(String value) {
            return WelvitroUtils.getEnumFromValue(UserListFilter.class, value, DEFAULT_USER_LIST_FILTER);
        }
    }

    /**
     * Non-static inner class, so it reads the page's current settings as its defaults and must be
     * built after doInit restores them.
     */
    public class UserListOptionsForm extends Form {
        final InputSelect<UserListSortOrder> sortOrder;
        final InputSelect<UserListFilter> userFilter;
        final InputText searchByUserName;

        public UserListOptionsForm() {
            super(USER_LIST_OPTIONS_FORM_NAME);
            // A GET form with no submit or revert buttons; the two selects submit on change, while
            // the search text box has no submit-on-change set.
            setMethod("GET");
            setHasSubmit(false);
            setHasRevert(false);
            setScrollPreserved(true);

            sortOrder = new InputSelect<UserListSortOrder>();
            sortOrder.setName(PAGE_STATE_USER_LIST_SORT);
            sortOrder.setTitle("Sort By");
            sortOrder.addItems(UserListSortOrder.values());
            sortOrder.setDefaultValue(currentSortOrder);
            sortOrder.setSubmitOnChange(true);
            addInput(sortOrder);

            userFilter = new InputSelect<UserListFilter>();
            userFilter.setName(PAGE_STATE_USER_LIST_FILTER);
            userFilter.setTitle("Filter");
            userFilter.addItems(UserListFilter.values());
            userFilter.setDefaultValue(currentUserFilter);
            userFilter.setSubmitOnChange(true);
            addInput(userFilter);

            searchByUserName = new InputText();
            searchByUserName.setName(PAGE_STATE_SEARCH_USER_NAME);
            searchByUserName.setTitle("Search by Login");
            searchByUserName.setDefaultValue(currentSearchUserByName);
            addInput(searchByUserName);
        }
    }

    /**
     * Passed to the tab control in print; it starts at the first tab, the Manage tab.
     */
    private int activeTabIndex = 0;

    /**
     * One class renders either tab and chooses its content by title. It is static, so it takes the
     * engine and controller through its constructor and the list settings through
     * setUsersFormSetting.
     */
    private static class UsersFormTab extends com.welvitro.extjs.tab.SettingsFormTab {
        private Controller controller;
        private Engine engine;
        private NewUserForm createUserForm;
        private UserListOptionsForm userListOptionsForm;
        private UserListSortOrder currentSortOrder;
        private List<CriteriaFilter> currentUserFilter;
        private PaginatorForm topPaginatorForm;
        private PaginatorForm bottomPaginatorForm;
        private Integer currentItemsPerPage;
        private Integer currentPage;

        public UsersFormTab(String token, String title, String tooltip, Form[] forms, Controller controller) {
            super(token, title, tooltip, forms, controller);
            this.controller = controller;
            this.engine = controller.getEngine();
        }

        /**
         * Must be called before printing; printUserManage dereferences these fields without null
         * checks.
         */
        public void setUsersFormSetting(NewUserForm createUserForm, UserListOptionsForm userListOptionsForm,
                                        UserListSortOrder currentSortOrder, List<CriteriaFilter> currentUserFilter,
                                        PaginatorForm topPaginatorForm, PaginatorForm bottomPaginatorForm,
                                        Integer currentItemsPerPage, Integer currentPage) {
            this.createUserForm = createUserForm;
            this.userListOptionsForm = userListOptionsForm;
            this.currentSortOrder = currentSortOrder;
            this.currentUserFilter = currentUserFilter;
            this.topPaginatorForm = topPaginatorForm;
            this.bottomPaginatorForm = bottomPaginatorForm;
            this.currentItemsPerPage = currentItemsPerPage;
            this.currentPage = currentPage;
        }

        @Override
        public void printTabContent(HtmlWriter out) throws IOException {
            if (MANAGE_TOKEN.equalsIgnoreCase(getTitle())) {
                printUserManage(out);
            } else if (STATISTICS_TOKEN.equalsIgnoreCase(getTitle())) {
                printUsersStatistics(out);
            }
        }

        /**
         * Renders the create-user box, runs one page of the user query, fills a table row by row,
         * and prints the options form, the top paginator, the table and the bottom paginator
         * inside a titled box.
         */
        private void printUserManage(HtmlWriter out) throws IOException {
            out.println(Strings.indentHeaderHtml("User Administration"));

            CommonHtml.printTitleBoxStart(out, "Create New User");
            CommonHtml.printTitleBoxStartContent(out);

            // The create form appears only with the application's own authentication; otherwise
            // the page explains that accounts are created on first login.
            if (serverProperties.isCollaboratorAuthentication()) {
                createUserForm.printAsLongForm(controller, out);
            } else {
                out.println("<p>Because you're using an external authentication mechanism, you cannot create new users from the web interface.</p>");
                out.println("<p>New accounts will be created automatically as users log in for the first time.</p>");
            }

            CommonHtml.printTitleBoxEnd(out);

            // A zero-based row offset. For example, page 3 at 100 per page gives (3 - 1) * 100 =
            // 200, and page 1 gives 0.
            int offset = (currentPage - 1) * currentItemsPerPage;

            // Filter criteria, sort columns, offset and page size go into a single limited query,
            // so only one page of users is loaded.
            final List<User> users = engine.findObjectsWithFilterSortLimit(UserData.class, User.class,
                    currentUserFilter, currentSortOrder.criteria, offset, currentItemsPerPage);

            DataTable table = new DataTable();
            table.setCssClass("AdminUsers");
            table.addColumn(new DataColumn());
            table.addColumn(new DataColumnAction());
            table.addColumn(new DataColumnHtmlObject());
            // This column and the Login column are given a divider border bit on their left side.
            table.addColumn(new DataColumnHtmlObject()).setLeftBorderStyleBit(DataColumn.BORDER_STYLE_DIVIDER, false);
            table.addColumn(new DataColumn("Login", true)).setLeftBorderStyleBit(DataColumn.BORDER_STYLE_DIVIDER, false);
            table.addColumn(new DataColumn("Display Name", true));
            table.addColumn(new DataColumn("Phone"));
            table.addColumn(new DataColumnDateTime("Last Activity", controller.getCurrentUser()));
            table.addColumn(new DataColumnAction("Review Dump"));

            // One enabled AdminPreferences instance serves every row's Edit link.
            AdminPreferences adminPreferences = new AdminPreferences();
            adminPreferences.enable(true);

            // The group-admin ids are loaded once per render and checked with contains for each
            // row.
            List<Integer> userIdsGroupAdmins = engine.userIdsGroupAdmins();
            SystemDump systemDump = new SystemDump();
            // Row numbers continue across pages: with offset 200, the rows are numbered 201, 202
            // and so on.
            Integer userNumber = offset;
            for (User user : users) {
                Object nameCell = user.getDisplayName();
                // A non-empty email turns the display name into a mailto action; getEmail must not
                // return null here.
                if (user.getEmail().length() > 0) {
                    nameCell = new DataTable.WrappedRow(new ActionBase(nameCell.toString(), "mailto:" + user.getEmail(), "Send email"));
                }
                Object lastActivity = user.getLastActivity();
                // Date.getYear counts from 1900, so adding 1900 gives the calendar year; a
                // timestamp in 1970 gives 70 + 1900 = 1970, which is at most 1990 and so shows
                // "(never logged in)".
                if (user.getLastActivity().getYear() + 1900 <= 1990) {
                    lastActivity = "(never logged in)";
                }
                ArrayList<IAction> userActions = new ArrayList<IAction>();
                userActions.add(new ActionBase("Edit", getUrlToUserPreferences(adminPreferences, user.getId()), "Edit account information"));
                // Only floating-seat users who are not system administrators get a Log Off link.
                // It carries the action and userid parameters that doAdminPageLoad reads.
                if (user.isFloatingSeat() && !user.isSystemAdministrator()) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(PAGE_PARAM_ACTION, PAGE_ACTION_FORCE_LOGOFF);
                    params.put(PAGE_PARAM_USERID, user.getId().toString());
                    userActions.add(new ActionBase("Log Off", controller.getUrlToSelf(params), "Log this user off forceable and immediately"));
                }

                ArrayList<IAction> userDumpActions = new ArrayList<IAction>();
                userDumpActions.add(new ActionBase("Review data", getUrlToSystemDump(systemDump,user.getId()), "Get Review Dump"));
                boolean isGroupAdmin = userIdsGroupAdmins.contains(user.getId());
                // The pre-increment makes the first row offset + 1. The cell order must match the
                // nine columns added above.
                table.addRow(++(userNumber), userActions, new UserActivityIcon(user), new UserTypeIcon(user, isGroupAdmin), user.getLogin(), nameCell, user.getPhone(), lastActivity, userDumpActions);
            }

            TitleBox box = new TitleBox("User List");
            box.printTitleBoxStart(out);
            printUserListLegend(out);
            // A layout table puts the options form on the left and the top paginator on the right,
            // above the data table.
            out.println("<table cellspacing=\"4\" cellpadding=\"0\" width=\"100%\">");
            out.println("<tr>");
            out.println("<td>");
            userListOptionsForm.printAsWideForm(controller, out);
            out.println("</td>");
            out.println("<td align=\"right\">");
            topPaginatorForm.printAsWideForm(controller, out);
            out.println("</td>");
            out.println("</tr>");
            out.println("</table>");
            table.print(out, engine, CollabReusable.getDefaultTextDecorator());
            out.println("<table cellspacing=\"4\" cellpadding=\"0\" width=\"100%\">");
            out.println("<tr>");
            out.println("<td align=\"right\">");
            bottomPaginatorForm.printAsWideForm(controller, out);
            out.println("</td>");
            out.println("</tr>");
            out.println("</table>");
            box.printTitleBoxEnd(out);
        }

        /**
         * Shows one row of counts from the statistics service, printed sideways, with a link to
         * the activity graphs page.
         */
        private void printUsersStatistics(HtmlWriter out) throws IOException {
            UsersStatistic usersStatistic = StatisticCollectionSystemService.getUsersStatistic(engine);
            DataTable table = new DataTable();
            table.addColumn(new DataColumnNumeric("Registered users"));
            table.addColumn(new DataColumnNumeric("Have logged in"));
            table.addColumn(new DataColumnNumeric("Disabled users"));
            table.addColumn(new DataColumnNumeric("Administrators"));
            table.addColumn(new DataColumnNumeric("Active in past 30 days"));
            table.addColumn(new DataColumnNumeric("Active in past 24 hours"));
            table.addColumn(new DataColumnNumeric("Logged in now"));
            table.addRow(usersStatistic.getUsersCount(),
                    usersStatistic.getLoggedInUsersCount(),
                    usersStatistic.getDisabledUsersCount(),
                    usersStatistic.getAdminsCount(),
                    usersStatistic.getActiveLast30DaysUsersCount(),
                    usersStatistic.getActiveLast24HoursUsersCount(),
                    usersStatistic.getLoggedInNowUsersCount());

            TitleBox box = new TitleBox();
            box.setTitlePlainText("Statistics");
            box.printTitleBoxStart(out);
            table.printSideways(out, engine, CollabReusable.getDefaultTextDecorator(), 2);
            out.println("<p><a href=\"" + getUrlToActivityGraphs() + "\">[Graphs]</a></p>");
            box.printTitleBoxEnd(out);
        }

        /**
         * A two-row legend of the type and activity icons that the table's icon columns display.
         */
        private void printUserListLegend(HtmlWriter out) throws IOException {
            CommonHtml.printTutorialBoxStart(out, false);
            out.println("<table cellspacing=\"4\" cellpadding=\"0\" width=\"100%\">");
            out.println("<tr>");
            printUserListLegendCell(out, UserTypeIcon.STATE_ICON_USER_NORMAL, "Normal User");
            printUserListLegendCell(out, UserTypeIcon.STATE_ICON_USER_ADMIN, "Administrator");
            printUserListLegendCell(out, UserTypeIcon.STATE_ICON_USER_GROUPADMIN, "Group Administrator");
            out.println("</tr><tr>");
            printUserListLegendCell(out, UserActivityIcon.STATE_ICON_USER_LOGGEDIN, "Logged in Now");
            printUserListLegendCell(out, UserActivityIcon.STATE_ICON_USER_ACTIVE, "Active in past 30 days");
            printUserListLegendCell(out, UserTypeIcon.STATE_ICON_USER_DISABLED, "Disabled");
            out.println("</tr>");
            out.println("</table>");
            CommonHtml.printTutorialBoxEnd(out);
        }

        /**
         * The description is used both as the encoded icon title and as raw cell text, so it must
         * already be valid HTML.
         */
        private void printUserListLegendCell(HtmlWriter out, IconImage icon, String htmlDescription) throws IOException {
            out.print("<td>").print(new Icon(icon, CollabReusable.getContextPath()).
                    setBackground(IconBG.YELLOW).
                    setEncodedTitle(htmlDescription)).println("</td>");
            out.println("<td>" + htmlDescription + "</td>");
        }

        /**
         * Builds a link to the AdminStatus step of the Admin page.
         */
        private String getUrlToActivityGraphs() {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("page", "Admin");
            params.put("step", AdminStatus.class.getSimpleName());
            return new AdminStatus().getUrlToSelf(params);
        }

        /**
         * Builds a link to the AdminPreferences step of the Admin page for the given user id.
         */
        private String getUrlToUserPreferences(AdminPreferences adminPreferences, Integer userId) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("page", "Admin");
            params.put(PAGE_PARAM_USERID, userId.toString());
            params.put("step", AdminPreferences.class.getSimpleName());
            return adminPreferences.getUrlToSelf(params);
        }

        /**
         * Builds a link to the SystemDump page for the given user id, through
         * AdminStatus.getUrlToSelf.
         */
        private String getUrlToSystemDump(SystemDump systemDump, Integer userId) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("page", "SystemDump");
            params.put("userid", userId.toString());
            return new AdminStatus().getUrlToSelf(params);
        }


    }

    /**
     * Used by doAdminPageLoad to log a failed redirect.
     */
    private static final Log log = LogFactory.getLog(AdminUsers.class);
}
