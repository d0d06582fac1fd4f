/*
 * Renders and handles the administration page for groups: a form to create a group, and a paged,
 * sortable, filterable table of groups shown as an indented hierarchy with edit and delete
 * actions. doInit reads the page state and flattens the group tree into a list of (group, depth)
 * pairs. It then builds the options and paginator forms from that list. doAdminPageLoad handles
 * the create submission or a delete request before print renders one page of the list. Whether
 * each row offers a delete action depends on remote-system group sync, which
 * getGroupCanBeDeletedMap works out row by row.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.forms.NewGroupForm;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.GroupTypeIcon;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.collections.Pair;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.IHtmlObject;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.PaginatorForm;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataColumnHtmlObject;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class AdminGroups extends AbstractAdminWizardPage 
{
	/**
	 * Request parameters that doAdminPageLoad reads to detect a delete link click; addGroupToTable
	 * builds those links with the same keys.
	 */
	private static final String PAGE_PARAM_ACTION = "action";
	private static final String PAGE_PARAM_GROUPID = "groupid";
	private static final String PAGE_ACTION_DELETE = "delete";

	/**
	 * Used only to build edit URLs for administrators, in getUrlToEditGroup.
	 */
	private AdminEditGroup adminEditGroup;
	
	private PaginatorForm topPaginatorForm;
	private PaginatorForm bottomPaginatorForm;
	private GroupListOptionsForm groupListOptionsForm;
	/**
	 * These initial values are replaced in doInit from page state; an unknown state value falls
	 * back to the matching DEFAULT constant.
	 */
	private GroupListSortOrder currentSortOrder = DEFAULT_GROUP_LIST_SORT;
	private GroupListFilter currentGroupFilter = DEFAULT_GROUP_LIST_FILTER;
	private static final GroupListSortOrder DEFAULT_GROUP_LIST_SORT = GroupListSortOrder.TITLE_ASC;
	private static final GroupListFilter DEFAULT_GROUP_LIST_FILTER = GroupListFilter.SHOW_ALL;
	private static final String PAGE_STATE_LIST_SORT = "listSort";
	private static final String PAGE_STATE_LIST_FILTER = "listFilter";
	private static final String PAGE_STATE_SEARCH_TITLE = "searchByDisplayName";
	private final static String GROUP_LIST_OPTIONS_FORM_NAME = "groupOpts";
	private String currentSearchByDisplayName = "";

	/**
	 * Replaced in doInit, where the page-state default is 100 items per page, not 10.
	 */
	private Integer currentItemsPerPage = 10;
	private Integer currentPage = 1;
	
	private boolean remoteSystemGroupsSyncEnabled;
	/**
	 * The flattened tree in display order, each group paired with its depth (0 for top level);
	 * built once in doInit and read by print and canFirstPageRowBeDeleted.
	 */
	private List<Pair<GroupDescription, Long>> groupDescriptionsWithHierarchy;
	
	/**
	 * Base query parameters for the reviews link in the Reviews column; getNumReviewsLink copies
	 * them and adds the group filter and report title.
	 */
	private static final Map<String, String> REVIEWS_BY_GROUP_REPORT;
	static {
		Map<String, String> overrides;
		overrides = new HashMap<String, String>();
		overrides.put("page", "ReportReviewList");
		overrides.put("formSubmittedreportConfig", "1");
		overrides.put("reviewIdVis", "y");
		overrides.put("reviewTitleVis", "y");
		overrides.put("groupTitleVis", "y");
		REVIEWS_BY_GROUP_REPORT = Collections.unmodifiableMap(overrides);
	}

	
	/**
	 * Returns a view of sourceList, not a copy. Example: page 3 with pageSize 10 gives fromIndex
	 * 20, so a 25-element list yields elements 20 to 24. A 20-element list yields an empty
	 * sublist, and a null or shorter list yields an empty list.
	 */
	public static <T> List<T> getPage(List<T> sourceList, int page, int pageSize)
	{
		if(pageSize <= 0 || page <= 0)
			throw new IllegalArgumentException("invalid page size: " + pageSize);

		int fromIndex = (page - 1) * pageSize;
		if(sourceList == null || sourceList.size() < fromIndex){
			return Collections.emptyList();
		}

		return sourceList.subList(fromIndex, Math.min(fromIndex + pageSize, sourceList.size()));
	}

	@Override
	public String getPageTitle() {
		return "Groups";
	}

	@Override
	public IconImage getIcon() {
		return IconImage.GROUP;
	}

	@Override
	public String getHelpContextToken() {
		return "admin-groups";
	}

	/**
	 * A null result means the page is enabled. On a demo server the administrator check is
	 * skipped, but the feature check still applies.
	 */
	@Override
	public String getWhyNotEnabled(User currentUser) {
		if (!(currentUser.isAdministrator() || User.isGroupAdmin(currentUser)) &&
				!(((Product.getFeatures() instanceof FeatureSetDemoServer))))
			return "You must be an administrator to access the Group admin screen.";
		else if (!isFeatureSupported())
			return getPageTitle() + " is not supported in " + Product.getFeatures().getName();
		else
			return null;
	}

	@Override
	protected boolean isFeatureSupported() {
		return Product.getFeatures().supportsGroups();
	}

	/**
	 * Checks run in order: the enable check first, then the demo-server block for anyone but a
	 * system administrator, then the administrator or group-administrator requirement.
	 */
	@Override
	protected String getWhyCanNotChange() {
		User currentUser = getCurrentUser();
		String whyNotEnabled = getWhyNotEnabled(currentUser);
		if(StringUtils.isNotBlank(whyNotEnabled))
			return whyNotEnabled;
		
		if(!currentUser.isSystemAdministrator() &&
				(Product.getFeatures() instanceof FeatureSetDemoServer))
			return "You cannot change server settings on this demonstration server.  If you'd like to customize the server, you can download a free trial right now from <a href=\"" + Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
		else if(!(currentUser.isAdministrator() || User.isGroupAdmin(currentUser)))
			return "You must be an administrator or group administrator to change group settings.";
		else
			return null;
	}

	@Override
	public void doInit() throws CollabException 
	{		
		super.doInit();
		
		// Integer.valueOf throws NumberFormatException if the stored state is not numeric.
		currentItemsPerPage = Integer.valueOf(registerPageState("itemsPerPage", "100"));
		currentPage = Integer.valueOf(registerPageState("pageNumber", "1"));
		currentSortOrder = GroupListSortOrder.getFromValue(registerPageState(PAGE_STATE_LIST_SORT, ""));
		currentGroupFilter = GroupListFilter.getFromValue(registerPageState(PAGE_STATE_LIST_FILTER,""));
		currentSearchByDisplayName = registerPageState(PAGE_STATE_SEARCH_TITLE, "");

		createGroupForm = new NewGroupForm("newgroup");
		createGroupForm.setAction("go");
		addForm(createGroupForm);
		adminEditGroup = new AdminEditGroup();
		adminEditGroup.enable(true);
		
		// The list must be built before the paginators, because they need its size to compute the
		// page count.
		groupDescriptionsWithHierarchy = createGroupDescriptionsWithHierarchy(getGroupDescriptions(), currentGroupFilter, currentSearchByDisplayName);

		int usersTotal = groupDescriptionsWithHierarchy.size();
		int maxPageNumber = PaginatorForm.calculateMaxPageNumber(currentItemsPerPage, usersTotal);
		
		// Clamps a stale page number, for example page 5 after a filter shrinks the list to two
		// pages.
		currentPage = Math.min(currentPage, maxPageNumber);
		
		groupListOptionsForm = new GroupListOptionsForm();
		addForm(groupListOptionsForm);
		
		topPaginatorForm = new PaginatorForm("topUserPaginator", currentPage, maxPageNumber, currentItemsPerPage, usersTotal, true, getUrlToSelf());
		topPaginatorForm.setAction("go");
		addForm(topPaginatorForm);
		
		bottomPaginatorForm = new PaginatorForm("bottomUserPaginator", currentPage, maxPageNumber, currentItemsPerPage, usersTotal, false, getUrlToSelf());
		bottomPaginatorForm.setAction("go");
		addForm(bottomPaginatorForm);
		
		remoteSystemGroupsSyncEnabled = engine.getSystemGlobals().getRemoteSystemGroupsSyncEnabled();
	}

	/**
	 * Relates each group to its parents, then builds a map from parent to children sorted by the
	 * current sort order, with top-level groups under the null key. Each top-level group is then
	 * walked depth-first starting at depth 0.
	 */
	private List<Pair<GroupDescription, Long>> createGroupDescriptionsWithHierarchy(Iterable<GroupDescription> groups, GroupListFilter currentGroupFilter, String currentSearchByDisplayName) {
		List<Pair<GroupDescription, Long>> groupDescriptionsWithHierarchy = new ArrayList<Pair<GroupDescription,Long>>(); 
		List<GroupDescription> groupList = Lists.newArrayList(groups);
		Map<GroupDescription, Set<GroupDescription>> groupsTree = GroupDescription.toTree(engine.groupsRelateParents(groupList, getCurrentUser().isAdministrator()), true, true, null, this.currentSortOrder);
		for(GroupDescription group: groupsTree.get(null)) {
			recursiveAddGroupRows(groupDescriptionsWithHierarchy, group, groupsTree, (long) 0, currentGroupFilter, currentSearchByDisplayName);
		}
		return groupDescriptionsWithHierarchy;
	}

	/**
	 * Administrators see every group; other users see only the groups they administer.
	 */
	private Iterable<GroupDescription> getGroupDescriptions() {
		Iterable<GroupDescription> groups;
		if(getCurrentUser().isAdministrator()){
			groups = getEngine().groupsFind();
		}
		else{
			groups = getEngine().groupsByAdmin(getCurrentUser());
		}
		return groups;
	}

	private NewGroupForm createGroupForm;
	/**
	 * Handles at most one action per request, creation first. It always returns null, so the same
	 * page is shown again with its messages.
	 */
	@Override
	protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException 
	{
		if(fillFormSuccessful && createGroupForm.wasSubmitted())
		{
			// Only full administrators may create groups here, even though group administrators
			// can reach the page.
			if(!getCurrentUser().isAdministrator()){
				appendError("Only (full) Administrators can create top-level groups");
				return null;
			}
			// Duplicate titles are rejected only when the system settings disallow them.
			if(!engine.getSystemGlobals().getAllowDuplicateGroupNames() && !engine.isGroupNameUnique(createGroupForm.getGroupTitle())) {
				appendError("Group with name '" + createGroupForm.getGroupTitle() + "' already exists");
				return null;
			}
			createGroupForm.doSubmit(this);
			
			// The forms are regenerated in both cases; the false argument is passed only after a
			// successful save.
			if(haveErrors())
				formsRegenerate();
			else {
				appendMessage("The group was saved successfully.");
				formsRegenerate(false);
			}
		} 
		else if (PAGE_ACTION_DELETE.equals(getRequest().getParameter(PAGE_PARAM_ACTION))) 
		{
			// The permission check comes before the group is loaded. A missing or non-numeric
			// group id parses to 0, and if nothing loads the request is ignored without a message.
			assertCanChange();
			GroupDescription group = engine.loadEngineObjectById(GroupDescription.class, NumberUtils.parseInteger(getRequest().getParameter(PAGE_PARAM_GROUPID), 0));
			if (group != null){
				String whyNot = group.getWhyCanNotDelete(getCurrentUser());
				if (whyNot != null){
					appendError(CollabReusable.getFormattedHtml("Cannot delete Group: \n" + whyNot));
				}
				else {
					group.delete();
					// The title is HTML-encoded before it goes into the message.
					appendMessage("Group " + ESAPI.encoder().encodeForHTML(group.getTitle()) + " deleted.");				
					formsRegenerate(false);
				}
			}
		}
		return null;
	}

	/**
	 * Column order here must match the value order passed to table.addRow in addGroupToTable.
	 */
	public void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException
	{
		out.println("<h2 class=\"workspace-header\">Group Administration</h2>");
		
		if(getCurrentUser().isAdministrator())
		{
			CommonHtml.printTitleBoxStart(out, "Create New Group");
			CommonHtml.printTitleBoxStartContent(out);
			createGroupForm.printAsLongForm(this, out);
			CommonHtml.printTitleBoxEnd(out);
		}
		DataTable table = new DataTable();
		
		table.addColumn(new DataColumnAction());
		table.addColumn(new DataColumnHtmlObject());
		table.addColumn(new DataColumnHtml("Display Name").setLeftBorderStyleBit(DataColumn.BORDER_STYLE_DIVIDER, false));
		table.addColumn(new DataColumnHtmlObject("Reviews").setAlignHoriz(IDataColumn.HorizontalAlignment.CENTER));
		table.addColumn(new DataColumn("Associate with Reviews").setAlignHoriz(IDataColumn.HorizontalAlignment.CENTER));
		table.addColumn(new DataColumn("Review Pool Participant").setAlignHoriz(IDataColumn.HorizontalAlignment.CENTER));
		DataColumn disabled = new DataColumn("Disabled");
		disabled.setAlignHoriz(IDataColumn.HorizontalAlignment.CENTER);
		table.addColumn(disabled);
		table.addColumn(new DataColumnFormatted("Description"));

		// Only the current page is rendered, so deletability is computed for those rows alone.
		List<Pair< GroupDescription, Long>> page = getPage(groupDescriptionsWithHierarchy, currentPage, currentItemsPerPage);
		Map<GroupDescription, Boolean> groupCanBeDeleted = getGroupCanBeDeletedMap(page);
		for(Pair<GroupDescription,Long> group: page){
			addGroupToTable(table, group, groupCanBeDeleted);
		}

		TitleBox box = new TitleBox("Group List");
		box.printTitleBoxStart(out);
		printGroupListLegend(out);
		out.println("<table cellspacing=\"4\" cellpadding=\"0\" width=\"100%\">");
		out.println("<tr>");
		out.println("<td>");

		groupListOptionsForm.printAsWideForm(this, out);
		out.println("</td>");
		out.println("<td align=\"right\">");
		topPaginatorForm.printAsWideForm(this, out);
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");

		table.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());

		out.println("<table cellspacing=\"4\" cellpadding=\"0\" width=\"100%\">");
		out.println("<tr>");
		out.println("<td align=\"right\">");
		bottomPaginatorForm.printAsWideForm(this, out);
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");
		box.printTitleBoxEnd(out);
	}

	/**
	 * Every row starts as deletable, and only sync-enabled systems change that. A synced top-level
	 * row is deletable only if the first remote system found for its id does not sync groups. A
	 * synced child row copies the value of the row just above it, which in depth-first order is
	 * its parent or a sibling. Example: row A (depth 0, syncing groups) becomes false, and the
	 * synced row B beneath it (depth 1) copies false.
	 */
	private Map<GroupDescription, Boolean> getGroupCanBeDeletedMap(List<Pair<GroupDescription,Long>> page) {
		Map<GroupDescription, Boolean> groupCanBeDeleted = new HashMap<>();
		for(Pair<GroupDescription,Long> group : page){
			groupCanBeDeleted.put(group.getA(), true);
		}
		if(remoteSystemGroupsSyncEnabled) {
			for(int i=0; i < page.size(); i++){
				Pair<GroupDescription,Long> group = page.get(i);
				if(group.getA().syncedFromRemoteSystem()) {
					if(group.getB() == 0l) {
						List<RemoteSystem> remoteSystems = engine.remoteSystemsFind(Lists.newArrayList(group.getA().getId()));
						if(!remoteSystems.isEmpty()){
							// The cast requires the remote system's JSON config to be a
							// PrRemoteSystemConfig.
							boolean canBeDeleted = !((PrRemoteSystemConfig) remoteSystems.get(0).getJsonConfig()).isSyncGroups();
							groupCanBeDeleted.put(group.getA(), canBeDeleted);
						}
					}
					else {
						// The first row of a page has no row above it on the page, so its value is
						// recomputed from the full list.
						boolean parentCanBeDeleted = i > 0 ? groupCanBeDeleted.get(page.get(i - 1).getA()) : canFirstPageRowBeDeleted();
						groupCanBeDeleted.put(group.getA(), parentCanBeDeleted);
					}
				}
			}
		}
		return groupCanBeDeleted;
	}

	private boolean canFirstPageRowBeDeleted() {
		// The first row of a page may continue a subtree begun on an earlier page, so its
		// deletability is worked out from the nearest preceding top-level row in the full list.
		int pageStart = (currentPage - 1) * currentItemsPerPage;
		int start = pageStart;
		// Example: 10 rows per page on page 2 gives pageStart 10. If rows 8 to 10 are nested and
		// row 7 is top level, start stops at 7.
		while(start > 0 && groupDescriptionsWithHierarchy.get(start).getB() != 0l)
			start--;
		// If no top-level row precedes the nested row, it keeps the default of deletable.
		if(groupDescriptionsWithHierarchy.get(start).getB() != 0l)
			return true;
		// The recomputed range starts at a top-level row, and top-level rows never reach this
		// method, so the recursion ends after one level.
		List<Pair<GroupDescription,Long>> rows = groupDescriptionsWithHierarchy.subList(start, pageStart + 1);
		return getGroupCanBeDeletedMap(rows).get(groupDescriptionsWithHierarchy.get(pageStart).getA());
	}

	/**
	 * Any group the filter excludes, and any built-in group, is skipped together with its whole
	 * subtree. Example: with HIDE_DISABLED_GROUPS, active children of a disabled parent are not
	 * listed. Children of a group that does not match the search are still visited.
	 */
	private void recursiveAddGroupRows(List<Pair<GroupDescription, Long>> groupDescriptionsWithHierarchy
			,GroupDescription group, Map<GroupDescription, Set<GroupDescription>> groupsTree, Long hierarchyLevel, GroupListFilter criteriaFilter, String currentSearchByDisplayName) {
		// build group hierarchy list
		// explicitly skip system groups
		if (group.getType().isBuiltIn())
			return;
		if(!criteriaFilter.includeGroup(group,hierarchyLevel))
			return;
		// Matching is a case-insensitive substring test, so an empty search matches every title.
		if(group.getTitle().toLowerCase().contains(currentSearchByDisplayName.toLowerCase())){
			// A non-blank search flattens the results to depth 0 and skips pairs already in the
			// list. A whitespace-only search still requires the title to contain that whitespace,
			// but keeps the indentation.
			if(!currentSearchByDisplayName.trim().isEmpty()){
				if(!groupDescriptionsWithHierarchy.contains(new Pair<GroupDescription, Long>(group, (long) 0))){
					groupDescriptionsWithHierarchy.add(new Pair<GroupDescription, Long>(group, (long) 0));
				}
			}else{
				groupDescriptionsWithHierarchy.add(new Pair<GroupDescription, Long>(group, hierarchyLevel));
			}
			
		}
		// A group with no entry in the tree is treated as having no children.
		for(GroupDescription childGroup: ObjectUtils.defaultIfNull(groupsTree.get(group), Collections.<GroupDescription>emptySet()))
		{
			recursiveAddGroupRows(groupDescriptionsWithHierarchy, childGroup, groupsTree, hierarchyLevel+1, criteriaFilter, currentSearchByDisplayName);
		}
	}
	
	/**
	 * Runs one review-count query per rendered row. The delete action is offered only when
	 * groupCanBeDeleted is true. Even then it may only show an alert with the reason deletion is
	 * refused, rather than asking for confirmation.
	 */
	private void addGroupToTable(DataTable table,
			Pair<GroupDescription, Long> group, Map<GroupDescription, Boolean> groupCanBeDeleted) {
		int numReviews = engine.reviewsCount(null, null, null, null, null, group.getA());
		List<IAction> actions = Lists.newArrayList();
		IAction edit = null;
		if(getCurrentUser().isAdministrator()){
			edit = new ActionBase("Edit", getUrlToEditGroup(adminEditGroup,group.getA().getId()), "Edit Group");
		}else{
			// Non-administrators get a link to the separate EditGroup controller instead of the
			// admin wizard step.
			edit = new ActionBase("Edit", CollabReusable.getUrlToControllerRelative("EditGroup")+"&groupid=" + group.getA().getId(), "Edit Group");
		}
		actions.add(edit);
		if(groupCanBeDeleted.get(group.getA())){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("action", PAGE_ACTION_DELETE);
			params.put("groupid", group.getA().getId().toString());
			
			String whyCanNotDelete = group.getA().getWhyCanNotDelete(engine, getCurrentUser());
			final String onClickDelete;
			if(StringUtils.isNotBlank(whyCanNotDelete)) {
				// The reason is JavaScript-encoded first and then attribute-encoded, because it
				// sits inside a JavaScript string within an HTML attribute.
				onClickDelete = "alert('You can not delete this group: " + ESAPI.encoder().encodeForHTMLAttribute(ESAPI.encoder().encodeForJavaScript(whyCanNotDelete)) + "');return false;";
			} else {
				onClickDelete = "return confirm('Are you sure you want to delete this group?  This action can not be undone." +
				((group.getA().getType() == GroupDescription.GroupType.SYNC) ? "\\nThis group was originally created by a sync process and it may be re-created the next time a sync runs." : "") + 
				"');";
			}
			IAction delete = new ActionBase("Delete", getUrlToSelf(params), "Delete this group", onClickDelete);
			actions.add(delete);
		}
		String groupTitle = ESAPI.encoder().encodeForHTML(group.getA().getTitle());
		if(group.getB() > 0){
			// Indents by nesting unstyled lists once per depth level; depth 2 gives two opening ul
			// tags, the li, and two closing tags.
			groupTitle = StringUtils.repeat("<ul style=\"list-style-type:none;\">",group.getB().intValue()) + "<li>" + groupTitle + "</li>" + StringUtils.repeat("</ul>",group.getB().intValue());
		}
		table.addRow(
		        actions	
				,
				new GroupTypeIcon(group.getA()),
				groupTitle,
				getNumReviewsLink(group.getA(), numReviews),
				group.getA().isReportingOnly() ? "No" : "Yes",
				group.getA().isReviewPool() ? "Yes" : "No",
				group.getA().isActive() ? "No" : "Yes",
						group.getA().getDescription());

	}

	/**
	 * A count of zero or less prints as plain text. A positive count links to the review list
	 * report for this group, jumping to the data anchor.
	 */
	private IHtmlObject getNumReviewsLink(final GroupDescription group, final int numReviews) {
		return new IHtmlObject() {
			
			public void emit(HtmlWriter output) throws IOException {
				if(numReviews <= 0){
					output.print(Integer.toString(numReviews));
					return;
				}
				// The shared map is unmodifiable, so it is copied before the per-group entries are
				// added.
				Map<String, String> reviewsByGroupReport = new HashMap<String, String>(REVIEWS_BY_GROUP_REPORT);
				reviewsByGroupReport.put("groupFilter", group.getId().toString());
				reviewsByGroupReport.put("reportTitle", "Reviews associated with " + group.getTitle());
				output.print("<a href='");
				output.print(getUrlToSelf(reviewsByGroupReport));
				output.print("#data'>");
				output.print(Integer.toString(numReviews));
				output.print("</a>");
			
		}
		};
	}

	/**
	 * Builds a URL to the AdminEditGroup wizard step for the given group id, using that page's own
	 * URL builder.
	 */
	private String getUrlToEditGroup(AdminEditGroup adminEditGroup, Integer id) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("page", "Admin");
		params.put("groupid", id.toString());
		params.put("step", "AdminEditGroup");
		return adminEditGroup.getUrlToSelf(params);
	}

	private void printGroupListLegend(HtmlWriter out) throws IOException {
	}

	/**
	 * A GET form with no submit or revert buttons; the two selects submit on change. Input names
	 * equal the page-state keys that doInit reads, so the chosen values come back there on the
	 * next request.
	 */
	private class GroupListOptionsForm extends Form 
	{
		final InputSelect<GroupListSortOrder> sortOrder;
		final InputSelect<GroupListFilter> filter;
		final InputText searchByDisplayName;
		public GroupListOptionsForm()
		{
			super(GROUP_LIST_OPTIONS_FORM_NAME);
			setMethod("GET");
			setHasSubmit(false);
			setHasRevert(false);
			setScrollPreserved(true);
			
			sortOrder = new InputSelect<GroupListSortOrder>();
			sortOrder.setName(PAGE_STATE_LIST_SORT);
			sortOrder.setTitle("Sort By");
			sortOrder.addItems(GroupListSortOrder.values());
			sortOrder.setDefaultValue(currentSortOrder);
			sortOrder.setSubmitOnChange(true);
			addInput(sortOrder);

			filter = new InputSelect<GroupListFilter>();
			filter.setName(PAGE_STATE_LIST_FILTER);
			filter.setTitle("Filter");
			filter.addItems(GroupListFilter.values());
			filter.setDefaultValue(currentGroupFilter);
			filter.setSubmitOnChange(true);
			addInput(filter);
			
			searchByDisplayName = new InputText();
			searchByDisplayName.setName(PAGE_STATE_SEARCH_TITLE);
			searchByDisplayName.setTitle("Search by Display Name");
			searchByDisplayName.setDefaultValue(currentSearchByDisplayName);
			addInput(searchByDisplayName);
			
		}
	}
	
	/**
	 * Comparators used to sort siblings within the tree; ties are broken by title and then by id.
	 * REVIEW_POOL_ONLY_DESC orders non-pool groups first, while the other two flag orders put true
	 * first.
	 */
	private enum GroupListSortOrder implements Comparator<GroupDescription>, IDropDownItem
	{
		TITLE_ASC("Display name", new Pair<List<String>, String>(Arrays.asList("title"), "ASC"))
		{
			public int compare(GroupDescription a, GroupDescription b) {
				int cmp = a.getTitle().compareTo(b.getTitle());
				return compareByStandardSecondaries(cmp, a, b);
			}
		},
		REPORTING_ONLY_DESC("Associate with Reviews", new Pair<List<String>, String>(Arrays.asList("reportingOnly"), "DESC"))
		{
			public int compare(GroupDescription a, GroupDescription b) {
				int cmp = Boolean.compare(b.isReportingOnly(), a.isReportingOnly());
				return compareByStandardSecondaries(cmp, a, b);
			}
		},
		REVIEW_POOL_ONLY_DESC("Review Pool Participant", new Pair<List<String>, String>(Arrays.asList("reviewPool"), "ASC"))
		{
			public int compare(GroupDescription a, GroupDescription b) {
				int cmp = Boolean.compare(a.isReviewPool(), b.isReviewPool());
				return compareByStandardSecondaries(cmp, a, b);
			}
		},
		ACTIVE_ONLY_DESC("Disabled", new Pair<List<String>, String>(Arrays.asList("active"), "DESC"))
		{
			public int compare(GroupDescription a, GroupDescription b) {
				int cmp = Boolean.compare(b.isActive(), a.isActive());
				return compareByStandardSecondaries(cmp, a, b);
			}
		};

		private final String title;
		private final Pair<List<String>, String> criteria;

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
		
		/**
		 * Passes DEFAULT_GROUP_LIST_SORT as the fallback for a blank or unknown value.
		 */
		public static GroupListSortOrder getFromValue(String value) {
			return WelvitroUtils.getEnumFromValue(GroupListSortOrder.class, value, DEFAULT_GROUP_LIST_SORT);
		}

		private GroupListSortOrder(String title, Pair<List<String>, String> criteria) {
			this.title = title;
			this.criteria = criteria;
		}

		/**
		 * The title comparison uses String.compareTo, so it is case-sensitive; ids give a final
		 * ordering between groups with equal titles.
		 */
		protected int compareByStandardSecondaries(int cmp, GroupDescription a, GroupDescription b) {
			if(cmp == 0)
			{
				cmp = a.getTitle().compareTo(b.getTitle());
				if(cmp == 0)
				{
					cmp = a.getId().compareTo(b.getId());
				}
			}
			return cmp;
		}
		
		public String getTitle() {
			return title;
		}

		public Pair<List<String>, String> getCriteria() {
			return criteria;
		}
	}
	
	/**
	 * Each constant decides whether a group is listed, given the group and its depth in the tree.
	 * Exclusion also hides all descendants, because recursiveAddGroupRows stops at an excluded
	 * group.
	 */
	private enum GroupListFilter implements IDropDownItem
	{
		SHOW_ALL("Show all groups")
		{
			@Override
			protected boolean includeGroup(GroupDescription groupDescription, Long indent) {
				return true;
			}
		},
		HIDE_DISABLED_GROUPS("Hide disabled groups")
		{
			@Override
			protected boolean includeGroup(GroupDescription groupDescription, Long indent) {
				return groupDescription.isActive();
			}
		},
		SHOW_GROUPS_ASSOCIATED_WITH_REVIEWS("Show groups that can be associated with reviews")
		{
			@Override
			protected boolean includeGroup(GroupDescription groupDescription, Long indent) {
				return !groupDescription.isReportingOnly();
			}
		},
		SHOW_REVIEW_POOL_PARTICIPANTS("Show review pool participants")
		{
			@Override
			protected boolean includeGroup(GroupDescription groupDescription, Long indent) {
				return groupDescription.isReviewPool();
			}
		},
		SHOW_ONLY_TOP_LEVEL_PARENT_GROUPS("Show only top-level parent groups")
		{
			@Override
			protected boolean includeGroup(GroupDescription groupDescription, Long indent) {
				// The Long depth is unboxed for the comparison, so only groups at depth 0 pass.
				return indent == 0;
			}
		},
		HIDE_SYNCHRONIZED_GROUPS("Hide synchronized groups")
		{
			@Override
			protected boolean includeGroup(GroupDescription groupDescription, Long indent) {
				return groupDescription.getSource().equals(GroupDescription.GroupSource.NONE);
			}
		},
		SHOW_ONLY_SYNCHRONIZED_GROUPS("Show only groups synchronized from remote system")
		{
			@Override
			protected boolean includeGroup(GroupDescription groupDescription, Long indent) {
				return groupDescription.getSource().equals(GroupDescription.GroupSource.REMOTE_SYSTEM);
			}
		};
		
		protected abstract boolean includeGroup(GroupDescription groupDescription, Long indent);
		
		private final String title;

		GroupListFilter(String title) {
			this.title = title;
		}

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
		
		/**
		 * Called from doInit in the outer class; passes DEFAULT_GROUP_LIST_FILTER as the fallback
		 * for a blank or unknown value.
		 */
		private static GroupListFilter getFromValue(String value) {
			return WelvitroUtils.getEnumFromValue(GroupListFilter.class, value, DEFAULT_GROUP_LIST_FILTER);
		}
	}
}
