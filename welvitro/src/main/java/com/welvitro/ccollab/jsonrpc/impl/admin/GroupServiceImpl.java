/*
 * JSON admin service for groups. It creates, edits, deletes and lists groups, manages their users,
 * admins, child groups and review templates, syncs groups from XML, and keeps reviewer
 * subscriptions keyed by author, by file pattern or by review template. Nearly every operation
 * first resolves the group by GUID through requireExistingGroup, which also refuses the call when
 * the product has no group support. It then checks rights: admin or admin of that group, plus, for
 * changes to members, templates and settings, that the group is not synced from a remote system.
 * Errors go through returnError with a code, and the code after each check goes on as if the check
 * passed, so it depends on returnError not returning. A subscription count of n is stored as n
 * identical subscription rows.
 */
package com.welvitro.ccollab.jsonrpc.impl.admin;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.impl.DMGroup;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.jsonrpc.impl.common.ConvertUtility;
import com.welvitro.ccollab.jsonrpc.impl.common.Service;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.group.request.AllUsersMemberRequest;
import com.welvitro.collaborator.json.interfaces.group.request.AuthorSubscriptionCreateRequest;
import com.welvitro.collaborator.json.interfaces.group.request.AuthorSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.interfaces.group.request.AuthorSubscriptionEditRequest;
import com.welvitro.collaborator.json.interfaces.group.request.ChildAddRequest;
import com.welvitro.collaborator.json.interfaces.group.request.CreateGroupRequest;
import com.welvitro.collaborator.json.interfaces.group.request.DeleteGroupRequest;
import com.welvitro.collaborator.json.interfaces.group.request.EditGroupRequest;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionCreateRequest;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionEditRequest;
import com.welvitro.collaborator.json.interfaces.group.request.GroupMemberRequest;
import com.welvitro.collaborator.json.interfaces.group.request.SyncGroupRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateAddAllRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateAddRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateDefaultRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateRemoveAllRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateRemoveRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionCreateRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionEditRequest;
import com.welvitro.collaborator.json.interfaces.group.request.UserMemberRequest;
import com.welvitro.collaborator.json.interfaces.group.response.GroupListResponse;
import com.welvitro.collaborator.json.interfaces.group.response.GroupMemberDescription;
import com.welvitro.collaborator.json.interfaces.group.response.GroupMemberListResponse;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;
import com.welvitro.collaborator.json.interfaces.group.response.SyncGroupResponse;
import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.user.request.Role;
import com.welvitro.collaborator.json.services.admin.GroupService;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.util.WelvitroUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

/**
 * getEngine, getAuthedUser, checkAdmin, notNull, notEmpty and returnError are not defined in this
 * class and come from ServiceImpl or Service.
 */
public class GroupServiceImpl extends ServiceImpl implements GroupService, Service {
	public static final String GROUP_NOT_FOUND_ERROR_CODE = "GroupNotFoundError";
	/**
	 * Argument names passed to notEmpty and notNull together with the value they check.
	 */
	private static final String GUID_TOKEN = "guid";
	private static final String AUTHOR_TOKEN = "author";
	private static final String FILE_PATTERN_TOKEN = "file-pattern";
	private static final String ROLE_TOKEN = "role";
	private static final String COUNT_TOKEN = "count";
	private static final String MEMBER_GIUD_TOKEN = "memberGuid";
	private static final String MEMBER_LOGIN_TOKEN = "memberLogin";
    private static final String ERROR_CODE_CANNOT_DELETE_GROUP = "CannotDeleteGroup";
    private static final String ERROR_CODE_CANNOT_MODIFY_GROUP = "CannotModifyGroup";
    private static final String TITLE_TOKEN = "title";
    private static final String FEATURE_NOT_SUPPORTED_ERROR_CODE = "FeatureNotSupported";
    private static final String ERROR_GROUP_EXIST_FORMAT = "Group '%s' already exists";
    private static final String ERROR_CANNOT_CREATE_GROUP_SUBSCRIPTION = "Cannot create group subscription.";
    private static final String ERROR_COUNT_NOT_IN_RANGE_FORMAT = "Number of assignments should be within the %s and %s range. Current value is %s";
    private static final String ERROR_INCORRECT_USER_FORMAT = "User '%s' does not exist";
    private static final String ERROR_NOTHING_NEW = "Nothing to update. New parameter values are the same as existing values.";
    private static final String ERROR_SUBSCRIPTIONS_NOT_EXIST = "Subscription with the specified parameters does not exist";
    private static final String ERROR_SUBSCRIPTIONS_EXISTED = "Subscription with the specified parameters already exist";
    private static final String ERROR_GROUP_NOT_FIND_FORMAT =
        "The system does not contain a group with GUID '%s'.";
    private static final String ERROR_PRODUCT_NOT_SUPPORT_GROUP = "This SmartBear product does not support groups.";
    private static final String ERROR_MEMBER_CANNOT_BE_ADDED_TO_GROUP = "Members cannot be added to groups synced from remote systems.";
	private static final Log log = LogFactory.getLog(GroupServiceImpl.class);

    private static boolean isNotInRange(int count) {
        return !isInRange(count);
    }

    /**
     * Allowed number of identical subscriptions is 1 to 999 inclusive, so both 0 and 1000 are
     * refused.
     */
    private static boolean isInRange(int count) {
        final int minValue = 1;
        final int maxValue = 999;

        return (minValue <= count) && (count <= maxValue);
    }

    @Override
    public void deleteFilePatternSubscription(FilePatternSubscriptionDeleteRequest request) {
        final GroupDescription group = requireExistingGroup(request);
        // Rights are checked right after the group lookup and before any argument, so a caller
        // without rights gets the rights error first.
        checkAdminOrGroupAdmin(group);

        // The pattern must be non-empty and the role present. convertRole then maps the JSON role
        // to the data model role.
        final String filePattern = notEmpty(FILE_PATTERN_TOKEN, request.getFilePattern());
        final Role roleName = notNull(ROLE_TOKEN, request.getRole());

        final com.welvitro.ccollab.datamodel.Role role = convertRole(roleName);

        // Deletes every subscription of the group with exactly this pattern and role. Having none
        // at all is an ArgumentError.
        deleteFilePatternSubscriptions(group, filePattern, role);
    }

    @Override
    public void editTemplateSubscription(TemplateSubscriptionEditRequest request) {
        final GroupDescription group = requireExistingGroup(request);
        checkAdminOrGroupAdmin(group);

        final Integer templateId = request.getTemplateId();
        final String templateName = request.getTemplateName();
        // Template looked up by id or name. A null result is refused by notNull under the name
        // "ReviewTemplate".
        final ReviewTemplate template = notNull(ReviewTemplate.class.getSimpleName(), getReviewTemplateByIdOrName(templateId, templateName));

        final Role roleName = notNull(ROLE_TOKEN, request.getRole());
        final com.welvitro.ccollab.datamodel.Role role = convertRole(roleName);

        final Integer newTemplateId = request.getNewTemplateId();
        final String newTemplateName = request.getNewTemplateName();
        // The new template is optional, and null means the subscriptions keep the current
        // template.
        final ReviewTemplate newTemplate = getReviewTemplateByIdOrName(newTemplateId, newTemplateName);

        final Role newRoleName = request.getNewRole();
        // A null new role keeps the current role, and convertRole runs only for a role that is
        // given.
        final com.welvitro.ccollab.datamodel.Role newRole = newRoleName == null ? null : convertRole(newRoleName);

        final Integer newCount = request.getNewCount();

        // All validation finishes before any subscription changes, so a refused edit leaves the
        // group's subscriptions as they were.
        checkForEditTemplateSubscription(group, template, role, newTemplate, newRole, newCount);
        editTemplateSubscription(group, template, role, newTemplate, newRole, newCount);
    }

    @Override
    public void deleteTemplateSubscription(TemplateSubscriptionDeleteRequest request) {
        final GroupDescription group = requireExistingGroup(request);
        checkAdminOrGroupAdmin(group);

        final Integer templateId = request.getTemplateId();
        final String templateName = request.getTemplateName();
        final ReviewTemplate template = notNull(ReviewTemplate.class.getSimpleName(),
                                                getReviewTemplateByIdOrName(templateId, templateName));

        final Role roleName = notNull(ROLE_TOKEN, request.getRole());
        final com.welvitro.ccollab.datamodel.Role role = convertRole(roleName);

        // Deletes all subscriptions of the group for this template and role. Having none is an
        // ArgumentError.
        deleteTemplateSubscription(group, role, template);
    }

    @Override
    public void createTemplateSubscription(TemplateSubscriptionCreateRequest request) {
        final GroupDescription group = requireExistingGroup(request);
        checkAdminOrGroupAdmin(group);

        final Integer templateId = request.getTemplateId();
        final String templateName = request.getTemplateName();
        final Role roleName = notNull(ROLE_TOKEN, request.getRole());
        // The count is required here, unlike in edits, where a null count keeps the current number
        // of rows.
        final Integer count = notNull(COUNT_TOKEN, request.getCount());


        final ReviewTemplate template = notNull(ReviewTemplate.class.getSimpleName(),
                                                getReviewTemplateByIdOrName(templateId, templateName));
        final com.welvitro.ccollab.datamodel.Role role = convertRole(roleName);

        // Refuses a count outside 1..999 and a template and role pair the group already has. A
        // pair is created once and afterwards resized only through editing.
        checkForCreateTemplateSubscription(group, role, template, count);
        createTemplateSubscription(group, role, template, count);
    }

    @Override
    public void editFilePatternSubscription(FilePatternSubscriptionEditRequest request) {
        final GroupDescription group = requireExistingGroup(request);
        checkAdminOrGroupAdmin(group);

        final String filePattern = notEmpty(FILE_PATTERN_TOKEN, request.getFilePattern());
        final Role roleName = notNull(ROLE_TOKEN, request.getRole());

        // The new values are optional: an empty or null pattern, a null role or a null count keeps
        // the current value.
        final String newFilePattern = request.getNewFilePattern();
        final Role newRoleName = request.getNewRole();
        final Integer newCount = request.getNewCount();

        final com.welvitro.ccollab.datamodel.Role role = convertRole(roleName);
        final com.welvitro.ccollab.datamodel.Role newRole = newRoleName == null ? null : convertRole(newRoleName);

        checkForEditFilePatternSubscription(group, filePattern, role, newFilePattern, newRole, newCount);
        editFilePatternSubscription(group, filePattern, role, newFilePattern, newRole, newCount);
    }

    @Override
    public void createFilePatternSubscription(FilePatternSubscriptionCreateRequest request) {
        final GroupDescription group = requireExistingGroup(request);
        checkAdminOrGroupAdmin(group);

        final String filePattern = notEmpty(FILE_PATTERN_TOKEN, request.getFilePattern());
        final Role roleName = notNull(ROLE_TOKEN, request.getRole());
        final Integer count = notNull(COUNT_TOKEN, request.getCount());


        final com.welvitro.ccollab.datamodel.Role role = convertRole(roleName);

        // Refuses a count outside 1..999 and a pattern and role pair the group already has.
        // Otherwise count rows are created.
        checkForCreateFilePatternSubscription(group, role, filePattern, count);
        createFilePatternSubscription(group, role, filePattern, count);

    }

    @Override
    public void createAuthorSubscription(AuthorSubscriptionCreateRequest request) {
        final GroupDescription group = requireExistingGroup(request);
        checkAdminOrGroupAdmin(group);

        final String authorName = notEmpty(AUTHOR_TOKEN, request.getAuthor());
        final Role roleName = notNull(ROLE_TOKEN, request.getRole());
        final Integer count = notNull(COUNT_TOKEN, request.getCount());

        final Engine engine = getEngine();
        // The author is resolved by login, and an unknown login is an ArgumentError that names it.
        final User author = engine.userByLogin(authorName);
        if (author == null) {
            final String errorMessage = String.format(ERROR_INCORRECT_USER_FORMAT, authorName);
            returnError("ArgumentError", errorMessage);
        }

        final com.welvitro.ccollab.datamodel.Role role = convertRole(roleName);

        // Refuses a count outside 1..999 and an author and role pair the group already has.
        // Otherwise count rows are created with this author.
        checkForCreateAuthorSubscription(group, role, author, count);
        createAuthorSubscription(group, role, author, count);
    }

    @Override
    public void editAuthorSubscription(AuthorSubscriptionEditRequest request) {
        final GroupDescription group = requireExistingGroup(request);
        checkAdminOrGroupAdmin(group);

        final String authorName = notEmpty(AUTHOR_TOKEN, request.getAuthor());
        final Role roleName = notNull(ROLE_TOKEN, request.getRole());

        final String newAuthorName = request.getNewAuthor();
        final Role newRoleName = request.getNewRole();
        final Integer newCount = request.getNewCount();

        final Engine engine = getEngine();
        final User author = engine.userByLogin(authorName);
        if (author == null) {
            final String errorMessage = String.format(ERROR_INCORRECT_USER_FORMAT, authorName);
            returnError("ArgumentError", errorMessage);
        }

        final com.welvitro.ccollab.datamodel.Role role = convertRole(roleName);
        // newAuthorName may be null. Whatever userByLogin gives, a null new author keeps the
        // current one.
        final User newAuthor = engine.userByLogin(newAuthorName);
        final com.welvitro.ccollab.datamodel.Role newRole = newRoleName == null ? null : convertRole(newRoleName);

        // Validation runs fully before the edit, as with template subscriptions.
        checkForEditAuthorSubscription(group, author, role, newAuthor, newRole, newCount);
        editAuthorSubscription(group, author, role, newAuthor, newRole, newCount);
    }

    @Override
    public void deleteAuthorSubscription(AuthorSubscriptionDeleteRequest request) {
        final GroupDescription group = requireExistingGroup(request);
        checkAdminOrGroupAdmin(group);

        final String authorName = notEmpty(AUTHOR_TOKEN, request.getAuthor());
        final Role roleName = notNull(ROLE_TOKEN, request.getRole());

        final Engine engine = getEngine();
        final User author = engine.userByLogin(authorName);

        if (author == null) {
            final String errorMessage = String.format(ERROR_INCORRECT_USER_FORMAT, authorName);
            returnError("ArgumentError", errorMessage);
        }

        final com.welvitro.ccollab.datamodel.Role role = convertRole(roleName);

        // Deletes every subscription of the group for this author and role. Having none is an
        // ArgumentError.
        deleteAuthorSubscriptions(group, author, role);
    }

    @Override
    public com.welvitro.collaborator.json.interfaces.group.response.GroupDescription findGroupByGuid(HasGuid request) {
        // Only group support and the group's existence are checked before the group is converted.
        return convertFromDatamodel(requireExistingGroup(request));
    }

    @Override
    public com.welvitro.collaborator.json.interfaces.group.response.GroupDescription create(CreateGroupRequest request) {
        // Checks run in this order: group support, admin rights, a non-empty GUID, then a free
        // title. All of them pass before the group is created.
        checkSupportGroups();
        checkAdmin();

        final String guid = notEmpty(GUID_TOKEN, request.getGuid());
        GroupDescription gd = null;

        checkGroupTitle(request.getTitle());

        try {
            Engine engine = getEngine();
            gd = engine.groupCreateAdmin(guid);
        } catch (DataModelException e) {
            // A DataModelException from groupCreateAdmin becomes a RequestError carrying the data
            // model's message.
            returnError("RequestError", e.getMessage());
        }

        // Unset fields take these defaults: the title is the GUID, the group is enabled, it may be
        // associated with reviews (stored inverted as reportingOnly), and it is not a review pool.
        // A null description becomes empty.
        gd.setTitle(valOrDefault(request.getTitle(), guid));
        gd.setActive(valOrDefault(request.isEnabled(), true));
        gd.setDescription(Strings.nullToEmpty(request.getDescription()));
        gd.setReportingOnly(!valOrDefault(request.isAllowAssociateWithReviews(), true));
        gd.setReviewPool(valOrDefault(request.isReviewPool(), false));

        // Nothing is stored until save, after every field has been set.
        gd.save();

        return convertFromDatamodel(gd);
    }

    @Override
    public GroupListResponse getGroupList(HasReviewId request) {
        // The call needs a signed-in user. Without a review id the list holds the groups that
        // groupsFind returns for that user.
        User requestingUser = requireUser();

        List<com.welvitro.collaborator.json.interfaces.group.response.GroupDescription> groups = new LinkedList<>();
        if (request.getReviewId() == null) {
            Engine engine = getEngine();

            for (GroupDescription dmGroup : engine.groupsFind(requestingUser)) {
                groups.add(convertFromDatamodel(dmGroup));
            }
        } else {
            // retrieve review
            final Review review = getCollabService().getReview(request.getReviewId(), requestingUser);

            final DMGroup dmGroup;
            // Without group support, or for a review that belongs to no group, the built-in
            // all-users group stands in.
            if (Product.getFeatures().supportsGroups() && (review.getGroup() != null)) {
                dmGroup = ServerDMFactory.newGroup(review.getGroup());
            } else {
                dmGroup = ServerDMFactory.newGroup(review.getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS));
            }

            // The list comes from generateGroupsList for the review, starting at the chosen
            // group's GUID, and is converted to the response type.
            groups = ConvertUtility.getGroupDescriptionList(getCollabService().generateGroupsList(dmGroup.getGuid(), review, true));
        }

        GroupListResponse response = JsonUtils.create(GroupListResponse.class);
        response.setGroupList(groups);
        return response;
    }

    @Override
    public GroupListResponse getGroupsAsMember(UserMemberRequest request) {
        checkAdmin();

        // The list stays empty if the data model throws, and returnError is called in that case.
        List<com.welvitro.collaborator.json.interfaces.group.response.GroupDescription> groups = Collections.emptyList();
        try {
            Engine engine = getEngine();

            // The login must be given. Whatever userByLogin returns for it is passed on to the
            // engine.
            User user = engine.userByLogin(notNull(MEMBER_LOGIN_TOKEN, request.getMemberLogin()));

            groups = convertIterableGroups(engine.groupsByUser(user));
        } catch (DataModelException e) {
            returnError("RequestError", e.getMessage());
        }

        GroupListResponse response = JsonUtils.create(GroupListResponse.class);
        response.setGroupList(groups);

        return response;
    }

    @Override
    public GroupListResponse getGroupsAsAdmin(UserMemberRequest request) {
        checkAdmin();

        List<com.welvitro.collaborator.json.interfaces.group.response.GroupDescription> groups = Collections.emptyList();
        try {
            Engine engine = getEngine();

            User user = engine.userByLogin(notNull(MEMBER_LOGIN_TOKEN, request.getMemberLogin()));

            groups = convertIterableGroups(engine.groupsByAdmin(user));
        } catch (DataModelException e) {
            returnError("RequestError", e.getMessage());
        }

        GroupListResponse response = JsonUtils.create(GroupListResponse.class);
        response.setGroupList(groups);

        return response;
    }

    @Override
    public GroupListResponse getGroups() {
        checkAdmin();

        List<com.welvitro.collaborator.json.interfaces.group.response.GroupDescription> groups = Collections.emptyList();
        try {
            Engine engine = getEngine();
            groups = convertIterableGroups(engine.groupsFind());
        } catch (DataModelException e) {
            returnError("RequestError", e.getMessage());
        }

        GroupListResponse response = JsonUtils.create(GroupListResponse.class);
        response.setGroupList(groups);

        return response;
    }

    /**
     * Converts each group in iteration order. Each conversion may also query child groups, as
     * convertFromDatamodel does.
     */
    private List<com.welvitro.collaborator.json.interfaces.group.response.GroupDescription> convertIterableGroups(Iterable<GroupDescription> groupsIterable) {
        List<com.welvitro.collaborator.json.interfaces.group.response.GroupDescription> groups = new ArrayList<>();

        for (Iterator<GroupDescription> iterator = groupsIterable.iterator(); iterator.hasNext(); ) {
            final GroupDescription dmGroup = iterator.next();
            groups.add(convertFromDatamodel(dmGroup));
        }
        return groups;
    }

    @Override
    public com.welvitro.collaborator.json.interfaces.group.response.GroupDescription edit(EditGroupRequest request) {
        // The group must exist, the caller must be admin or admin of this group, and the group
        // must not be synced from a remote system.
        GroupDescription gd = requireExistingModifiableGroup(request);

        // Each field changes only when the request carries it, and a null field keeps the stored
        // value.
        if (null != request.getTitle()) {
            // A title, when given, must be non-empty and must pass the duplicate-name rule.
            notEmpty(TITLE_TOKEN, request.getTitle());
            checkGroupTitle(request.getTitle());
            gd.setTitle(request.getTitle());
        }
        if (null != request.isEnabled()) {
            gd.setActive(request.isEnabled());
        }
        if (null != request.getDescription()) {
            gd.setDescription(request.getDescription());
        }
        if (null != request.isAllowAssociateWithReviews()) {
            // allowAssociateWithReviews is stored inverted, so true here clears reportingOnly.
            gd.setReportingOnly(!request.isAllowAssociateWithReviews());
        }
        if (null != request.isReviewPool()) {
            gd.setReviewPool(request.isReviewPool());
        }

        String notificationLevel = request.getNotificationLevel();
        String notificationWaitLevel = request.getNotificationWaitLevel();
        String notificationSendToLevel = request.getNotificationSendToLevel();

        // If any of the three levels is given, all three are written to every user of the group,
        // including the ones the request left null.
        if (notificationLevel != null || notificationWaitLevel != null || notificationSendToLevel != null) {
            List<User> usersInGroup = getEngine().usersByGroup(gd);

            User.NotificationLevel userNotificationLevel = User.NotificationLevel.fromLevel(notificationLevel);
            User.NotificationWaitSendToLevel userNotificationWaitLevel = User.NotificationWaitSendToLevel.fromLevel(notificationWaitLevel);
            User.NotificationWaitSendToLevel userNotificationSendToLevel = User.NotificationWaitSendToLevel.fromLevel(notificationSendToLevel);

            for (User user : usersInGroup) {
                user.setNotificationPreference(userNotificationLevel);
                user.setNotificationPreferenceWait(userNotificationWaitLevel);
                user.setNotificationPreferenceSendTo(userNotificationSendToLevel);
            }
        }

        // The group's own fields reach the store only here, after all changes are applied.
        gd.save();

        return convertFromDatamodel(gd);
    }

    @Override
    public void delete(DeleteGroupRequest request) {
        GroupDescription gd = requireExistingGroup(request);
        // A non-null reason from getWhyCanNotDelete for the signed-in user refuses the delete with
        // CannotDeleteGroup and uses that reason as the message.
        returnErrorIfNotNull(ERROR_CODE_CANNOT_DELETE_GROUP, gd.getWhyCanNotDelete(getAuthedUser()));

        gd.delete();
    }

    @Override
    public void addAdmin(UserMemberRequest request) {
        // Admin changes need the same rights as member changes: admin or admin of this group, on a
        // group not synced from a remote system.
        GroupDescription gd = requireExistingModifiableGroup(request);

        Engine engine = getEngine();

        // The login is required. Whatever userByLogin returns for it is handed to the engine.
        User admin = engine.userByLogin(notNull(MEMBER_LOGIN_TOKEN, request.getMemberLogin()));
        engine.groupMemberAdminAdd(gd, admin);
    }

    @Override
    public void removeAdmin(UserMemberRequest request) {
        GroupDescription gd = requireExistingModifiableGroup(request);

        Engine engine = getEngine();

        User admin = engine.userByLogin(notNull(MEMBER_LOGIN_TOKEN, request.getMemberLogin()));
        engine.groupMemberAdminRemove(gd, admin);
    }

    @Override
    public GroupMemberListResponse getMembers(HasGuid request) {
        // Members are listed in three runs, users, then group admins, then child groups, and each
        // entry is tagged with its type. A user who is both a member and an admin appears once in
        // each of the first two runs.
        GroupDescription dmGroup = requireExistingGroup(request);

        Engine eng = getEngine();

        LinkedList<GroupMemberDescription> returnList = new LinkedList<>();

        for (User dmUser : eng.usersByGroup(dmGroup)) {
            GroupMemberDescription gd = JsonUtils.create(GroupMemberDescription.class);
            gd.setType(GroupMemberDescription.TYPE.USER);
            gd.setGuid(dmUser.getGuid());
            gd.setName(dmUser.getLogin());
            returnList.add(gd);
        }

        for (User dmUser : eng.usersGroupAdmins(dmGroup)) {
            GroupMemberDescription gd = JsonUtils.create(GroupMemberDescription.class);
            gd.setType(GroupMemberDescription.TYPE.ADMIN);
            gd.setGuid(dmUser.getGuid());
            gd.setName(dmUser.getLogin());
            returnList.add(gd);
        }
        for (GroupDescription dmGroupDescription : eng.groupsByParentGroup(dmGroup)) {
            GroupMemberDescription gd = JsonUtils.create(GroupMemberDescription.class);
            gd.setType(GroupMemberDescription.TYPE.GROUP);
            gd.setGuid(dmGroupDescription.getGuid());
            // Child groups are named by title, while users are named by login.
            gd.setName(dmGroupDescription.getTitle());
            returnList.add(gd);
        }

        GroupMemberListResponse response = JsonUtils.create(GroupMemberListResponse.class);
        response.setGroupMemberList(returnList);

        return response;
    }

    @Override
    public void addUser(UserMemberRequest request) {
        GroupDescription gd = requireExistingModifiableGroup(request);

        Engine engine = getEngine();
        User user = engine.userByLogin(notNull(MEMBER_LOGIN_TOKEN, request.getMemberLogin()));
        engine.groupMemberAdd(gd, user);
    }

    @Override
    public void removeUser(UserMemberRequest request) {
        GroupDescription gd = requireExistingModifiableGroup(request);

        Engine engine = getEngine();
        User user = engine.userByLogin(notNull(MEMBER_LOGIN_TOKEN, request.getMemberLogin()));
        engine.groupMemberRemove(gd, user);
    }

    @Override
    public void addAllUsersGroup(AllUsersMemberRequest request) {
        GroupDescription gd = requireExistingModifiableGroup(request);

        Engine engine = getEngine();
        // The built-in all-users group is added as a child group, which convertFromDatamodel then
        // reports as allUsers.
        GroupDescription allUsersGroup = engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);
        engine.groupMemberAdd(gd, allUsersGroup);
    }

    @Override
    public void removeAllUsersGroup(AllUsersMemberRequest request) {
        GroupDescription gd = requireExistingModifiableGroup(request);

        Engine engine = getEngine();
        GroupDescription allUsersGroup = engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);
        engine.groupMemberRemove(gd, allUsersGroup);
    }

    @Override
    public void addGroup(GroupMemberRequest request) {
        GroupDescription gd = requireExistingModifiableGroup(request);

        Engine engine = getEngine();
        // The child is looked up with engine.groupByGuid directly, without the not-found check of
        // getGroupByGuid. Only a non-null GUID is required.
        GroupDescription child = engine.groupByGuid(notNull(MEMBER_GIUD_TOKEN, request.getMemberGuid()));
        engine.groupMemberAdd(gd, child);
    }

    @Override
    public void removeGroup(GroupMemberRequest request) {
        GroupDescription gd = requireExistingModifiableGroup(request);

        Engine engine = getEngine();
        GroupDescription child = engine.groupByGuid(notNull(MEMBER_GIUD_TOKEN, request.getMemberGuid()));
        engine.groupMemberRemove(gd, child);
    }

    @Override
    public SyncGroupResponse syncGroup(SyncGroupRequest request) {
        checkAdmin();
        Engine engine = getEngine();
        // The request's login is resolved and the resulting user is passed to groupSync.
        User user = engine.userByLogin(request.getUserLogin());
        // Both flags default to false when they are omitted.
        boolean createUsers = request.getCreateUsers() != null ? request.getCreateUsers() : false;
        boolean deleteGroups = request.getDeleteGroups() != null ? request.getDeleteGroups() : false;

        SyncGroupResponse response = JsonUtils.create(SyncGroupResponse.class);
        try {
            // The XML bytes are read as a SAX input source, and the error messages that groupSync
            // returns go into the response.
            response.setErrorMsgList(engine.groupSync(new InputSource(new ByteArrayInputStream(request.getSyncXmlBytes())),
                                                      deleteGroups,
                                                      createUsers,
                                                      user));
        } catch (Throwable t) {
            // Throwables.propagate rethrows unchecked exceptions and errors as they are and wraps
            // checked ones in a RuntimeException, so the command dispatcher reports them.
            throw Throwables.propagate(t);
        }

        return response;
    }

    @Override
    public SuccessResponse addTemplate(TemplateAddRequest request) {
        final GroupDescription group = requireExistingModifiableGroup(request);

        final Integer templateId = request.getTemplateId();
        final String templateName = request.getTemplateName();
        // Here the template may be null and is passed to the engine as it is.
        final ReviewTemplate template = getReviewTemplateByIdOrName(templateId, templateName);

        Engine engine = getEngine();
        engine.groupTemplateAdd(group, template);

        SuccessResponse successResponse = JsonUtils.<SuccessResponse>create(SuccessResponse.class);
        List<ReviewTemplate> groupEnabledTemplates = group.getEnabledTemplates();
        // With no enabled templates or no template, success is left unset in the response.
        if (WelvitroUtils.isEmpty(groupEnabledTemplates) || template == null) {
            return successResponse;
        }

        // Success means the template is among the group's enabled templates, read after the engine
        // call.
        boolean isSuccess = groupEnabledTemplates.contains(template);

        successResponse.setSuccess(isSuccess);

        return successResponse;
    }

    @Override
    public SuccessResponse addAllTemplates(TemplateAddAllRequest request) {
        final GroupDescription group = requireExistingModifiableGroup(request);

        Engine engine = getEngine();
        engine.groupTemplatesAddAll(group);

        SuccessResponse successResponse = JsonUtils.<SuccessResponse>create(SuccessResponse.class);

        // Reports success whenever the engine call returns for an existing group.
        boolean isSuccess = group != null;
        successResponse.setSuccess(isSuccess);

        return successResponse;
    }

    @Override
    public SuccessResponse removeTemplate(TemplateRemoveRequest request) {
        final GroupDescription group = requireExistingModifiableGroup(request);

        final Integer templateId = request.getTemplateId();
        final String templateName = request.getTemplateName();
        final ReviewTemplate template = getReviewTemplateByIdOrName(templateId, templateName);

        Engine engine = getEngine();
        engine.groupTemplateRemove(group, template);

        SuccessResponse successResponse = JsonUtils.<SuccessResponse>create(SuccessResponse.class);
        List<ReviewTemplate> groupEnabledTemplates = group.getEnabledTemplates();

        // Without a template, success is left unset.
        if (template == null) {
            return successResponse;
        }

        // No enabled templates left counts as removed.
        if (WelvitroUtils.isEmpty(groupEnabledTemplates)) {
            successResponse.setSuccess(true);
            return successResponse;
        }

        // Otherwise success means the template is no longer enabled.
        boolean isFail = groupEnabledTemplates.contains(template);

        successResponse.setSuccess(!isFail);

        return successResponse;
    }

    @Override
    public SuccessResponse removeAllTemplates(TemplateRemoveAllRequest request) {
        final GroupDescription group = requireExistingModifiableGroup(request);

        Engine engine = getEngine();
        engine.groupTemplatesRemoveAll(group);

        SuccessResponse successResponse = JsonUtils.<SuccessResponse>create(SuccessResponse.class);

        boolean isSuccess = group != null;
        successResponse.setSuccess(isSuccess);

        return successResponse;
    }

    @Override
    public SuccessResponse setDefault(TemplateDefaultRequest request) {

        final GroupDescription group = requireExistingModifiableGroup(request);

        final Integer potentialTemplateId = request.getTemplateId();
        final String potentialTemplateName = request.getTemplateName();
        final ReviewTemplate template = getReviewTemplateByIdOrName(potentialTemplateId, potentialTemplateName);

        final List<ReviewTemplate> enabledTemplates = group.getEnabledTemplates();
        SuccessResponse successResponse = JsonUtils.<SuccessResponse>create(SuccessResponse.class);

        // With no enabled templates or no template, nothing changes and success stays unset.
        if (WelvitroUtils.isEmpty(enabledTemplates) || template == null ) {
            return successResponse;
        }

        // Only an enabled template can become the default. Otherwise the default is left alone,
        // and success turns out false unless the template already was the default.
        if (enabledTemplates.contains(template)) {
            group.setDefaultReviewTemplate(template);
        }
        final ReviewTemplate currentDefaultReviewTemplate = group.getDefaultReviewTemplate();
        // Compared by reference, so success needs getDefaultReviewTemplate to return the same
        // object as the lookup did.
        final boolean isSuccess = template == currentDefaultReviewTemplate;
        successResponse.setSuccess(isSuccess);

        return successResponse;
    }



    @Override
    public SuccessResponse addChild(ChildAddRequest request) {

        final GroupDescription group = requireExistingModifiableGroup(request);

        final String childGuid = request.getChildGuid();
        // The child must exist: an empty or unknown GUID is refused in the same way as the
        // parent's.
        final GroupDescription childGroup = getGroupByGuid(childGuid);

        final Engine engine = getEngine();
        engine.groupMemberAdd(group, childGroup);

        SuccessResponse successResponse = JsonUtils.<SuccessResponse>create(SuccessResponse.class);

        if (group == null || childGroup == null) {
            return successResponse;
        }

        List<GroupDescription> childGroups = engine.groupsByParentGroup(group);
        if (WelvitroUtils.isEmpty(childGroups)) {
            return successResponse;
        }

        // Success means the child is listed under the parent after groupMemberAdd.
        boolean isSuccess = childGroups.contains(childGroup);

        successResponse.setSuccess(isSuccess);

        return successResponse;
    }

    /**
     * Moves all subscriptions that match the old template and role to the final template and role,
     * then adds or removes rows to reach newCount. Example: 3 matching rows and newCount 5 give
     * extraCount 2, so two more rows are created. newCount 1 gives -2, so the first two rows of
     * the list are deleted. A null newCount keeps 3 and creates none.
     */
    private void editTemplateSubscription(GroupDescription group, final ReviewTemplate template, com.welvitro.ccollab.datamodel.Role role, //
                                          final ReviewTemplate newTemplate, final com.welvitro.ccollab.datamodel.Role newRole, final Integer newCount) {

        final List<Subscription> subscriptionsForEditing = new ArrayList<>();

        final Engine engine = getEngine();

        final List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        for (Subscription subscription : groupSubscriptions) {
            if (isContainSubscriptionTemplateAndRole(subscription, template, role)) {
                subscriptionsForEditing.add(subscription);
            }
        }

        // Missing new values fall back to the old ones, so the rows keep whatever the request does
        // not change.
        final ReviewTemplate finalTemplate = newTemplate == null ? template : newTemplate;
        final com.welvitro.ccollab.datamodel.Role finalRole = newRole == null ? role : newRole;
        final int count = subscriptionsForEditing.size();
        final int finalCount = newCount == null ? count : newCount;
        final int extraCount = finalCount - count;

        // Rows are changed in place on the Subscription objects before any row is added or
        // deleted.
        for (Subscription subscriptionForEditing : subscriptionsForEditing) {
            subscriptionForEditing.setTemplate(finalTemplate);
            subscriptionForEditing.setRole(finalRole);
        }

        // An extraCount of 0 also lands here, and the create loop then runs zero times.
        if (extraCount >= 0) {
            createTemplateSubscription(group, finalRole, finalTemplate, extraCount);
        } else {
            // Math.abs(extraCount) rows are deleted from the front of the edited list; for 3 rows
            // and newCount 1 that is the first 2.
            deleteSubscriptions(subscriptionsForEditing, Math.abs(extraCount));
        }
    }

    /**
     * Refuses an edit that changes nothing, a count outside 1..999, a group with no subscription
     * for the old template and role, and a target pair that another subscription of the group
     * already has.
     */
    private void checkForEditTemplateSubscription(GroupDescription group, final ReviewTemplate template, com.welvitro.ccollab.datamodel.Role role, //
                                                  final ReviewTemplate newTemplate, final com.welvitro.ccollab.datamodel.Role newRole, final Integer newCount) {
        if (newTemplate == null && newRole == null && newCount == null) {
            returnError("ArgumentError", ERROR_NOTHING_NEW);
        }

        if (newCount != null) {
            checkCountInRange(newCount);
        }

        final Engine engine = getEngine();

        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        List<Subscription> notCurrentEditingGroupSubscriptions = new ArrayList<>();

        for (Subscription groupSubscription : groupSubscriptions) {
            if (!isContainSubscriptionTemplateAndRole(groupSubscription, template, role)) {
                notCurrentEditingGroupSubscriptions.add(groupSubscription);
            }
        }

        // The old pair exists when at least one subscription was left out of the other list.
        final boolean isExistSubscriptionsForEditing = (groupSubscriptions.size() != notCurrentEditingGroupSubscriptions.size());
        if (!isExistSubscriptionsForEditing) {
            returnError("ArgumentError", ERROR_SUBSCRIPTIONS_NOT_EXIST);
        }

        final ReviewTemplate finalTemplate = newTemplate == null ? template : newTemplate;
        final com.welvitro.ccollab.datamodel.Role finalRole = newRole == null ? role : newRole;

        // Only subscriptions outside the edited set are compared. Keeping the pair while changing
        // only the count therefore never counts as a clash.
        for (Subscription groupSubscription : notCurrentEditingGroupSubscriptions) {
            if (isContainSubscriptionTemplateAndRole(groupSubscription, finalTemplate, finalRole)) {
                returnError("ArgumentError", ERROR_SUBSCRIPTIONS_EXISTED);
            }
        }
    }

    private void deleteTemplateSubscription(GroupDescription group,com.welvitro.ccollab.datamodel.Role role, final ReviewTemplate template) {
        final Engine engine = getEngine();

        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        List<Subscription> subscriptionsForDeleting = new ArrayList<>();

        for (Subscription groupSubscription : groupSubscriptions) {
            if (isContainSubscriptionTemplateAndRole(groupSubscription, template, role)) {
                subscriptionsForDeleting.add(groupSubscription);
            }
        }

        if (subscriptionsForDeleting.isEmpty()) {
            returnError("ArgumentError", ERROR_SUBSCRIPTIONS_NOT_EXIST);
        }

        // Every match is deleted, because the count equals the list size.
        deleteSubscriptions(subscriptionsForDeleting, subscriptionsForDeleting.size());
    }

    /**
     * The request's template is the receiver, so its equals decides, and a subscription without a
     * template never matches.
     */
    private boolean isContainSubscriptionTemplateAndRole(Subscription subscription, final ReviewTemplate template, com.welvitro.ccollab.datamodel.Role role) {
        final boolean isTemplatesEqual = template.equals(subscription.getTemplate());
        final boolean isRolesEqual = role.equals(subscription.getRole());
        return isTemplatesEqual && isRolesEqual;
    }

    private void createTemplateSubscription(final GroupDescription group, final com.welvitro.ccollab.datamodel.Role role, final ReviewTemplate template, Integer count) {
        final Engine engine = getEngine();

        // One engine call per assignment. A null result is reported as InternalError, and the
        // subscriptions created before it stay.
        for (int i = 0; i < count; i++) {
            if(engine.subscriptionCreate(null, group, role, null, null, template) == null) {
                returnError("InternalError", ERROR_CANNOT_CREATE_GROUP_SUBSCRIPTION);
            }
        }
    }

    private void checkForCreateTemplateSubscription(final GroupDescription group, final com.welvitro.ccollab.datamodel.Role role, final ReviewTemplate template,final Integer count) {
        checkCountInRange(count);

        final Engine engine = getEngine();

        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        for (Subscription groupSubscription : groupSubscriptions) {
            if (isContainSubscriptionTemplateAndRole(groupSubscription, template, role)) {
                returnError("InternalError", "This group already has a subscription.");
            }
        }
    }

    private void checkSupportGroups() {
        if (!Product.getFeatures().supportsGroups()) {
            returnError(FEATURE_NOT_SUPPORTED_ERROR_CODE, ERROR_PRODUCT_NOT_SUPPORT_GROUP);
        }
    }

	/**
	 * A null group, or a signed-in user who is not among its admins, falls back to checkAdmin,
	 * which then decides.
	 */
	private void checkAdminOrGroupAdmin(GroupDescription gd) {
		boolean hasAccess = false;

        Engine engine = getEngine();
		if (gd != null) {
			List<User> admins = engine.usersGroupAdmins(gd);
			if (admins.contains(getAuthedUser())) {
				hasAccess = true;
			}
		}

		if (!hasAccess) {
			checkAdmin();
		}
	}

	/**
	 * Applied to every operation that goes through requireExistingModifiableGroup.
	 */
	private void checkNotSyncedByRemoteSystem(GroupDescription gd) {
		if (gd.syncedFromRemoteSystem()) {
            returnError(ERROR_CODE_CANNOT_MODIFY_GROUP, ERROR_MEMBER_CANNOT_BE_ADDED_TO_GROUP);
		}
	}

    private void returnErrorIfNotNull(String code, String whyNot) {
        if (whyNot != null) {
            returnError(code, whyNot);
        }
    }

    /**
     * Product support is checked before the GUID, so without group support every request gets
     * FeatureNotSupported whatever it holds.
     */
    private GroupDescription requireExistingGroup(HasGuid request) {
        checkSupportGroups();

        final String guid = request.getGuid();

        return getGroupByGuid(guid);
    }

    /**
     * An empty GUID fails in notEmpty, and an unknown one gives GroupNotFoundError with the GUID
     * in the message.
     */
    private GroupDescription getGroupByGuid(String guidString) {
        final String guid = notEmpty(GUID_TOKEN, guidString);

        final Engine engine = getEngine();

        GroupDescription group = engine.groupByGuid(guid);
        if (group == null) {
            final String errorMessage = String.format(ERROR_GROUP_NOT_FIND_FORMAT, guid);
            returnError(GROUP_NOT_FOUND_ERROR_CODE, errorMessage);
        }

        return group;
    }

    /**
     * Checks run in this order: existence, then rights, then the remote-sync check.
     */
    private GroupDescription requireExistingModifiableGroup(HasGuid request) {
        GroupDescription gd = requireExistingGroup(request);

        checkAdminOrGroupAdmin(gd);
        checkNotSyncedByRemoteSystem(gd);

        return gd;
    }
	
	private com.welvitro.collaborator.json.interfaces.group.response.GroupDescription convertFromDatamodel(GroupDescription gd) {
		com.welvitro.collaborator.json.interfaces.group.response.GroupDescription desc = JsonUtils.create(com.welvitro.collaborator.json.interfaces.group.response.GroupDescription.class);
		desc.setTitle(gd.getTitle());
		desc.setDescription(gd.getDescription());
		desc.setGuid(gd.getGuid());
		desc.setAllowAssociateWithReviews(!gd.isReportingOnly());
		desc.setEnabled(gd.isActive());
		desc.setReviewPool(gd.isReviewPool());
		// Type SYNC marks a synced group, and the built-in flag comes from the type itself.
		desc.setSync(gd.getType() == GroupDescription.GroupType.SYNC);
		desc.setBuiltIn(gd.getType().isBuiltIn());
		desc.setAllUsers(gd.getType() == GroupDescription.GroupType.ALL_USERS);

		// A group that holds the built-in all-users group as a direct child is also reported as
		// allUsers. Only direct children are checked, and the loop stops at the first match.
		if (!desc.isAllUsers()) {
            Engine engine = getEngine();
			GroupDescription allUsersGroup = engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);

			for (GroupDescription childGroup : engine.groupsByParentGroup(gd)) {
				if (childGroup.equals(allUsersGroup)) {
					desc.setAllUsers(true);
					break;
				}
			}
		}

		return desc;
	}

    /**
     * Refuses a count outside 1..999 and an existing subscription of the group with the same
     * author and role.
     */
    private void checkForCreateAuthorSubscription(final GroupDescription group, final com.welvitro.ccollab.datamodel.Role role, User author, Integer count) {
        checkCountInRange(count);

        final Engine engine = getEngine();

        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        for (Subscription groupSubscription : groupSubscriptions) {
                if (isContainSubscriptionAuthorAndRole(groupSubscription, author, role)) {
                    returnError("ArgumentError", "This group already has a subscription.");
                }
        }
    }

    private void createAuthorSubscription(final GroupDescription group, final com.welvitro.ccollab.datamodel.Role role, final User user, Integer count) {
        final Engine engine = getEngine();

        for (int i = 0; i < count; i++) {
            // One engine call per assignment, with this user as author and no pattern or template.
            if(engine.subscriptionCreate(null, group, role, user, null, null) == null) {
                returnError("InternalError", ERROR_CANNOT_CREATE_GROUP_SUBSCRIPTION);
            }
        }
    }
    /**
     * Follows the same steps as the template edit, matching on author and role. Matching rows are
     * moved to the final author and role. Then finalCount minus the current number of rows are
     * created, or, when negative, that many rows from the front are deleted.
     */
    private void editAuthorSubscription(GroupDescription group, User author, com.welvitro.ccollab.datamodel.Role role, //
                                        User newAuthor, final com.welvitro.ccollab.datamodel.Role newRole, final Integer newCount) {

        final List<Subscription> subscriptionsForEditing = new ArrayList<>();

        final Engine engine = getEngine();

        final List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        for (Subscription subscription : groupSubscriptions) {
            if (isContainSubscriptionAuthorAndRole(subscription, author, role)) {
                subscriptionsForEditing.add(subscription);
            }
        }

        final User finalAuthor = newAuthor == null ? author : newAuthor;
        final com.welvitro.ccollab.datamodel.Role finalRole = newRole == null ? role : newRole;
        final int count = subscriptionsForEditing.size();
        final int finalCount = newCount == null ? count : newCount;
        final int extraCount = finalCount - count;

        for (Subscription subscriptionForEditing : subscriptionsForEditing) {
            subscriptionForEditing.setAuthor(finalAuthor);
            subscriptionForEditing.setRole(finalRole);
        }

        if (extraCount >= 0) {
            createAuthorSubscription(group, finalRole, finalAuthor, extraCount);
        } else {
            deleteSubscriptions(subscriptionsForEditing, Math.abs(extraCount));
        }
    }

    /**
     * Follows the same steps as the template edit, matching on file pattern and role.
     */
    private void editFilePatternSubscription(GroupDescription group, final String filePattern, com.welvitro.ccollab.datamodel.Role role, //
                                             final String newFilePattern, final com.welvitro.ccollab.datamodel.Role newRole, final Integer newCount) {

        final List<Subscription> subscriptionsForEditing = new ArrayList<>();

        final Engine engine = getEngine();

        final List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        for (Subscription subscription : groupSubscriptions) {
            if (isContainSubscriptionFilePatternAndRole(subscription, filePattern, role)) {
                subscriptionsForEditing.add(subscription);
            }
        }

        // An empty new pattern counts as none, the same rule the check applies, so the check and
        // the edit agree on what changes.
        final String finalFilePattern = Strings.isNullOrEmpty(newFilePattern) ? filePattern : newFilePattern;
        final com.welvitro.ccollab.datamodel.Role finalRole = newRole == null ? role : newRole;
        final int count = subscriptionsForEditing.size();
        final int finalCount = newCount == null ? count : newCount;
        final int extraCount = finalCount - count;

        for (Subscription subscriptionForEditing : subscriptionsForEditing) {
            subscriptionForEditing.setFilePattern(finalFilePattern);
            subscriptionForEditing.setRole(finalRole);
        }

        if (extraCount >= 0) {
            createFilePatternSubscription(group, finalRole, finalFilePattern, extraCount);
        } else {
            deleteSubscriptions(subscriptionsForEditing, Math.abs(extraCount));
        }
    }

    /**
     * Deletes the first count entries in list order. count is capped at the list size, so asking
     * for 5 of 3 deletes 3, and an empty list deletes nothing.
     */
    private void deleteSubscriptions(final List<Subscription> subscriptionsForDeleting, int count) {
        if (WelvitroUtils.isEmpty(subscriptionsForDeleting)) {
            return;
        }

        count = Math.min(subscriptionsForDeleting.size(), count);
        for (int i = 0; i < count; i++) {
            subscriptionsForDeleting.get(i).delete();
        }
    }

    /**
     * Applies the same rules as the template edit check, comparing authors instead of templates.
     */
    private void checkForEditAuthorSubscription(GroupDescription group, User author, com.welvitro.ccollab.datamodel.Role role, //
                                                User newAuthor, final com.welvitro.ccollab.datamodel.Role newRole, final Integer newCount) {
        if (newAuthor == null && newRole == null && newCount == null) {
            returnError("ArgumentError", ERROR_NOTHING_NEW);
        }

        if (newCount != null) {
            checkCountInRange(newCount);
        }

        final Engine engine = getEngine();


        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        List<Subscription> notCurrentEditingGroupSubscriptions = new ArrayList<>();

        for (Subscription groupSubscription : groupSubscriptions) {
            if (!isContainSubscriptionAuthorAndRole(groupSubscription, author, role)) {
                notCurrentEditingGroupSubscriptions.add(groupSubscription);
            }
        }

        final boolean isExistSubscriptionsForEditing = (groupSubscriptions.size() != notCurrentEditingGroupSubscriptions.size());
        if (!isExistSubscriptionsForEditing) {
            returnError("ArgumentError", ERROR_SUBSCRIPTIONS_NOT_EXIST);
        }

        final User finalAuthor = newAuthor == null ? author : newAuthor;
        final com.welvitro.ccollab.datamodel.Role finalRole = newRole == null ? role : newRole;

        for (Subscription groupSubscription : notCurrentEditingGroupSubscriptions) {
            if (isContainSubscriptionAuthorAndRole(groupSubscription, finalAuthor, finalRole)) {
                returnError("ArgumentError", ERROR_SUBSCRIPTIONS_EXISTED);
            }
        }
    }

    private void checkForEditFilePatternSubscription(GroupDescription group, String filePattern, com.welvitro.ccollab.datamodel.Role role,
                                                     String newFilePattern, com.welvitro.ccollab.datamodel.Role newRole, Integer newCount) {
        // An empty new pattern is treated as not given, so a request whose only new value is an
        // empty pattern is refused as changing nothing.
        if (Strings.isNullOrEmpty(newFilePattern) && newRole == null && newCount == null) {
            returnError("ArgumentError", ERROR_NOTHING_NEW);
        }

        if (newCount != null) {
            checkCountInRange(newCount);
        }

        final Engine engine = getEngine();

        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        List<Subscription> notCurrentEditingGroupSubscriptions = new ArrayList<>();

        for (Subscription groupSubscription : groupSubscriptions) {
            if (!isContainSubscriptionFilePatternAndRole(groupSubscription, filePattern, role)) {
                notCurrentEditingGroupSubscriptions.add(groupSubscription);
            }
        }

        final boolean isExistSubscriptionsForEditing = (groupSubscriptions.size() != notCurrentEditingGroupSubscriptions.size());
        if (!isExistSubscriptionsForEditing) {
            returnError("ArgumentError", ERROR_SUBSCRIPTIONS_NOT_EXIST);
        }

        final String finalFilePattern = Strings.isNullOrEmpty(newFilePattern) ? filePattern : newFilePattern;
        final com.welvitro.ccollab.datamodel.Role finalRole = newRole == null ? role : newRole;

        for (Subscription groupSubscription : notCurrentEditingGroupSubscriptions) {
            if (isContainSubscriptionFilePatternAndRole(groupSubscription, finalFilePattern, finalRole)) {
                returnError("ArgumentError", ERROR_SUBSCRIPTIONS_EXISTED);
            }
        }
    }

    /**
     * The pattern text is compared exactly, case included, and a subscription without a pattern
     * never matches.
     */
    private boolean isContainSubscriptionFilePatternAndRole(Subscription subscription, String filePattern, com.welvitro.ccollab.datamodel.Role role) {
        final boolean isFilePatternsEqual = filePattern.equals(subscription.getFilePattern());
        final boolean isRolesEqual = role.equals(subscription.getRole());

        return isFilePatternsEqual && isRolesEqual;
    }

    /**
     * The given author is the receiver, so a subscription without an author never matches.
     */
    private boolean isContainSubscriptionAuthorAndRole(Subscription subscription, User author, com.welvitro.ccollab.datamodel.Role role) {
        final boolean isAuthorsEqual = author.equals(subscription.getAuthor());
        final boolean isRolesEqual = role.equals(subscription.getRole());

        return isAuthorsEqual && isRolesEqual;
    }

    /**
     * Deletes every subscription of the group for this author and role. Having none is an
     * ArgumentError.
     */
    private void deleteAuthorSubscriptions(GroupDescription group, User author,  final com.welvitro.ccollab.datamodel.Role role) {
        final Engine engine = getEngine();

        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        List<Subscription> subscriptionsForDeleting = new ArrayList<>();

        for (Subscription groupSubscription : groupSubscriptions) {
            if (isContainSubscriptionAuthorAndRole(groupSubscription, author, role)) {
                subscriptionsForDeleting.add(groupSubscription);
            }
        }

        if(subscriptionsForDeleting.isEmpty()) {
            returnError("ArgumentError", ERROR_SUBSCRIPTIONS_NOT_EXIST);
        }

        deleteSubscriptions(subscriptionsForDeleting, subscriptionsForDeleting.size());
    }

	private void checkGroupTitle(String title) {
		Engine engine = getEngine();

		// The uniqueness check applies only when the system settings forbid duplicate group names.
		if (!engine.getSystemGlobals().getAllowDuplicateGroupNames() && !engine.isGroupNameUnique(title)) {
            returnError("RequestError", String.format(ERROR_GROUP_EXIST_FORMAT, title));
		}
	}

    private void createFilePatternSubscription(final GroupDescription group, final com.welvitro.ccollab.datamodel.Role role, final String filePattern, Integer count) {
        final Engine engine = getEngine();

        for (int i = 0; i < count; i++) {
            // One engine call per assignment, with this pattern and no author or template.
            if(engine.subscriptionCreate(null,group, role, null, filePattern, null) == null) {
                returnError("InternalError", ERROR_CANNOT_CREATE_GROUP_SUBSCRIPTION);
            }
        }
    }

    private void checkForCreateFilePatternSubscription(final GroupDescription group, final com.welvitro.ccollab.datamodel.Role role, //
                                                       final String filePattern, Integer count) {
        // Refuses a count outside 1..999 and an existing subscription of the group with the same
        // pattern and role.
        checkCountInRange(count);

        final Engine engine = getEngine();

        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        for (Subscription groupSubscription : groupSubscriptions) {
            if (isContainSubscriptionFilePatternAndRole(groupSubscription, filePattern, role)) {
                returnError("ArgumentError", "This group already has a subscription.");
            }
        }
    }

    /**
     * count is unboxed, so it must not be null; every caller either passes it through notNull or
     * checks for null first. Example: 1000 gives "Number of assignments should be within the 1 and
     * 999 range. Current value is 1000".
     */
    private void checkCountInRange(Integer count) {
        if (isNotInRange(count)) {
            final String errorMessage = String.format(ERROR_COUNT_NOT_IN_RANGE_FORMAT, 1, 999, count);
            returnError("ArgumentError", errorMessage);
        }
    }

    /**
     * Deletes every subscription of the group with this pattern and role. Having none is an
     * ArgumentError.
     */
    private void deleteFilePatternSubscriptions(GroupDescription group, String filePattern, com.welvitro.ccollab.datamodel.Role role) {
        final Engine engine = getEngine();

        List<Subscription> groupSubscriptions = engine.findSubscriptionsBySubscribedGroup(group);
        List<Subscription> subscriptionsForDeleting = new ArrayList<>();

        for (Subscription groupSubscription : groupSubscriptions) {
            if (isContainSubscriptionFilePatternAndRole(groupSubscription, filePattern, role)) {
                subscriptionsForDeleting.add(groupSubscription);
            }
        }

        if(subscriptionsForDeleting.isEmpty()) {
            returnError("ArgumentError", ERROR_SUBSCRIPTIONS_NOT_EXIST);
        }

        deleteSubscriptions(subscriptionsForDeleting, subscriptionsForDeleting.size());
    }

}
