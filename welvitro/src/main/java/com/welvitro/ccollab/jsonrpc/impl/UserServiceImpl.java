/*
 * Serves the JSON-RPC user operations. Each method reads a request object, resolves users,
 * reviews, templates and subscriptions through the Engine data model, and copies the results into
 * response objects made by JsonUtils. Nearly every method first calls helpers inherited from
 * ServiceImpl (requireUser, notEmpty, notNull, checkAdmin) and reports failures through
 * returnError, so checks run before data is changed. Creating and editing a user share one driver
 * that applies the optional fields and saves once. The file, author and template subscription
 * methods share a self-or-admin rule and small lookup, clash-check and delete helpers. The
 * remaining methods are read-only queries: visible users, action items, suggested reviews,
 * defects, comments and client-visible settings.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.impl.DMClientActionItem;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.jsonrpc.impl.common.ConvertUtility;
import com.welvitro.ccollab.jsonrpc.impl.common.Service;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.review.ReviewServiceImpl;
import com.welvitro.collaborator.json.interfaces.review.conversation.CommentInfo;
import com.welvitro.collaborator.json.interfaces.review.conversation.DefectInfo;
import com.welvitro.collaborator.json.interfaces.serverinfo.request.SystemGlobalValuesRequest;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.SystemGlobalValuesResponse;
import com.welvitro.collaborator.json.interfaces.user.SuggestedReview;
import com.welvitro.collaborator.json.interfaces.user.UserPermissions;
import com.welvitro.collaborator.json.interfaces.user.request.AuthorSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.ClientGuidRequest;
import com.welvitro.collaborator.json.interfaces.user.request.CreateFileSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.CreateRequest;
import com.welvitro.collaborator.json.interfaces.user.request.CreateTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DeleteAuthorSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DeleteFileSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DeleteTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.DismissCommitTodoRequest;
import com.welvitro.collaborator.json.interfaces.user.request.EditFileSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.EditRequest;
import com.welvitro.collaborator.json.interfaces.user.request.EditTemplateSubscriptionRequest;
import com.welvitro.collaborator.json.interfaces.user.request.Role;
import com.welvitro.collaborator.json.interfaces.user.request.SuggestedReviewsRequest;
import com.welvitro.collaborator.json.interfaces.user.request.SuggestionType;
import com.welvitro.collaborator.json.interfaces.user.request.UserCommentsRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByGuidRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByLoginRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByRemoteServiceAndRemoteUserRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserIdRequest;
import com.welvitro.collaborator.json.interfaces.user.response.ClientActionItem;
import com.welvitro.collaborator.json.interfaces.user.response.ClientActionItemResponse;
import com.welvitro.collaborator.json.interfaces.user.response.GetActionItemsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.SuggestedReviewsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserCommentsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserDefectsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserFindByRemoteServiceAndRemoteUserResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.interfaces.user.response.UserListResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserLoginResponse;
import com.welvitro.collaborator.json.services.UserService;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.util.WelvitroUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Declares no instance fields, so each call works only from the calling user, the engine and the
 * request it is given.
 */
public class UserServiceImpl extends ServiceImpl implements UserService, Service {
    private final static Log log = LogFactory.getLog(UserServiceImpl.class);

    // Variables for returning error messages.
    private static final String LOGIN = "login";
    /**
     * SUBSCRIBER and REVIEW_TEMPLATE are the argument names passed to notNull in the
     * template-subscription checks, so they appear in its error text.
     */
    private static final String SUBSCRIBER = "subscriber";
    private static final String REVIEW_TEMPLATE = "review template";
    /**
     * Used by both the file and the template edit paths when a request asks for neither a new
     * target nor a new role.
     */
    private static final String NO_CHANGES_TO_PERSIST = "No changes to submit.";
    private static final String MUST_ENTER_TEMPLATE = "You must specify template name or id.";
    /**
     * Format arguments are, in order, the subscriber's login or display name and then the
     * template's display name.
     */
    private static final String USER_ALREADY_SUBSCRIBED_TO_TEMPLATE = "User '%s' is already subscribed to template '%s'.";
    private static final String USER_DOES_NOT_HAVE_SELECTED_TEMPLATE_SUBSCRIPTION = "User does not have a subscription to the specified template";


    @Override
    public UserListResponse getUserList() {
        // The calling user must be resolvable before any list is built, because visibility depends
        // on whether that user is an administrator.
        User requestingUser = requireUser();
        Engine engine = getEngine();
        // A set, so a user who shares several groups with the caller appears once; duplicates are
        // detected through UserInfo's equals and hashCode.
        Set<UserInfo> visibleUsers = new HashSet<UserInfo>();
        // Administrators get every user the engine returns, using Integer.MAX_VALUE as the limit.
        // Everyone else gets the union of the members of each group that groupsFind returns for
        // them.
        if (requestingUser.isAdministrator()) {
            Collection<User> usersList = engine.usersFind(Integer.MAX_VALUE);
            for (User user : usersList) {
                visibleUsers.add(ConvertUtility.getUserInfo(user));
            }
        } else {
            Collection<GroupDescription> dmGroups = engine.groupsFind(requestingUser);
            for (GroupDescription dmGroup : dmGroups) {
                List<User> groupUsers = engine.usersByGroup(dmGroup);
                for (User u : groupUsers) {
                    UserInfo userInfo = ConvertUtility.getUserInfo(u);
                    if (!visibleUsers.contains(userInfo)) {
                        visibleUsers.add(userInfo);
                    }
                }
            }
        }
        UserListResponse response = JsonUtils.create(UserListResponse.class);
        // The list order follows HashSet iteration order, so callers get no particular sorting.
        response.setUserList(new ArrayList<UserInfo>(visibleUsers));
        return response;
    }

    @Override
    public UserInfo findUserByGuid(UserFindByGuidRequest request) {
        // The GUID must be non-empty before the lookup; an unknown GUID is reported as
        // UserNotFoundError instead of returning an empty UserInfo.
        String guid = notEmpty("userGuid", request.getUserGuid());
        User user = getEngine().userByGuid(guid);
        if (user == null) {
            returnError("UserNotFoundError", "The given user GUID \"" + guid + "\" does not exist on this system.");
        }
        return ConvertUtility.getUserInfo(user);
    }

    @Override
    public UserInfo findUserByLogin(UserFindByLoginRequest request) {
        // notEmpty rejects a missing login first, then requireUser resolves it and rejects an
        // unknown one.
        User user = requireUser(notEmpty(LOGIN, request.getLogin()));
        return ConvertUtility.getUserInfo(user);
    }

    @Override
    public UserLoginResponse findUserLoginByUserId(UserIdRequest request) {
        Integer userId = request.getId();
        User user = getEngine().loadEngineObjectById(User.class, userId);
        if (user == null){
            returnError("UserNotFoundError", "The given user id \"" + userId + "\" does not exist on this system. ");
        }

        // Only the login string is returned for the id, not the full UserInfo that the other find
        // methods produce.
        UserLoginResponse response = JsonUtils.create(UserLoginResponse.class);
        response.setLogin(user.getLogin());
        return response;
    }

    @Override
    public UserFindByRemoteServiceAndRemoteUserResponse findUserByRemoteServiceAndRemoteUser(UserFindByRemoteServiceAndRemoteUserRequest request) {
        // Either the remote system id or the token is enough to pass this check; only a request
        // missing both is rejected.
        if (request.getRemoteSystemId() == null && request.getRemoteSystemToken() == null) {
            returnError("RequestError", "Missing remote system configuration id or remote system token.");
        }

        if (Strings.isNullOrEmpty(request.getRemoteUsername())) {
            returnError("RequestError", "Missing remote username.");
        }

        // The engine lookup receives the remote system id and the username. The integer keys of
        // the returned map are copied unchanged into the response, and each User value is
        // converted to a UserInfo.
        Map<Integer, User> remoteMap = getEngine().findUserByRemoteSystemAndRemoteUser(
                request.getRemoteSystemId(),
                request.getRemoteUsername());

        Map<Integer, UserInfo> remoteMapUserInfo = new HashMap<>();
        for (Map.Entry<Integer, User> remoteEntry : remoteMap.entrySet()) {
            remoteMapUserInfo.put(remoteEntry.getKey(), ConvertUtility.getUserInfo(remoteEntry.getValue()));
        }

        UserFindByRemoteServiceAndRemoteUserResponse response = JsonUtils.create(UserFindByRemoteServiceAndRemoteUserResponse.class);
        response.setRemoteMapUserInfo(remoteMapUserInfo);
        return response;
    }

    @Override
    public void create(CreateRequest req) {
        // Only administrators may create accounts; this check runs before any request field is
        // read.
        checkAdmin();

        String login = notEmpty(LOGIN, req.getLogin());

        {
            // Duplicate logins are rejected here with a readable RequestError before userCreate is
            // tried.
            User existingUser = getEngine().userByLogin(login);
            if (existingUser != null) {
                returnError("RequestError", "A user already exists with the login name '" + login + "'.");
            }
        }

        // A null from userCreate is treated as an internal failure. Otherwise the new user gets
        // its defaults and optional fields in createEditDriver.
        User newUser = getEngine().userCreate(login);
        if (newUser == null) {
            returnError("InternalError", "An internal error prevented user creation.  Please check the logs.");
        }

        // A plain CreateRequest takes the create branch of the driver, which fills defaults for
        // enabled, admin and GUID.
        createEditDriver(newUser, req);
    }

    @Override
    public void edit(EditRequest req) {
        checkAdmin();

        String login = notEmpty(LOGIN, req.getLogin());
        // Edits address an existing user by the current login, and requireUser rejects unknown
        // logins. Renaming goes through the request's newLogin field, not this one.
        User editUser = requireUser(login);

        createEditDriver(editUser, req);
    }

    /**
     * Admin-only read of the per-user capability flags. The response echoes the login exactly as
     * the request spelled it, not as it is stored.
     */
    public UserPermissions getPermissions(final UserFindByLoginRequest req) {
        checkAdmin();

        final User user = requireUser(notEmpty(LOGIN, req.getLogin()));

        final UserPermissions response = JsonUtils.create(UserPermissions.class);
        response.setLogin(req.getLogin());
        response.setCreateChildGroups(user.canCreateChildGroups());
        response.setEditTemplates(user.canEditTemplates());
        response.setEditCustomFields(user.canEditCustomFields());
        response.setEditChecklists(user.canEditChecklists());
        response.setEditRoles(user.canEditRoles());
        response.setEditAutomaticLinks(user.canEditAutomaticLinks());
        response.setCreateRemoteSystems(user.canCreateRemoteSystems());

        return response;
    }

    /**
     * Applies a partial update: each permission whose request field is null keeps its stored
     * value, so a client sends only the flags it wants to change. Example: a request with a login
     * and only editRoles=true changes that one flag and saves.
     */
    public void editPermissions(final UserPermissions req) {
        checkAdmin();

        final User user = requireUser(notEmpty(LOGIN, req.getLogin()));

        // Administrators are refused because they already hold every permission; their individual
        // flags are left untouched.
        if (user.isAdministrator()) {
            returnError("RequestError", "User '" + req.getLogin() + "' is an administrator and have all permissions");
        }

        if (req.getCreateChildGroups() != null) {
            user.setCreateChildGroups(req.getCreateChildGroups());
        }
        if (req.getEditTemplates() != null) {
            user.setEditTemplates(req.getEditTemplates());
        }
        if (req.getEditCustomFields() != null) {
            user.setEditCustomFields(req.getEditCustomFields());
        }
        if (req.getEditChecklists() != null) {
            user.setEditChecklists(req.getEditChecklists());
        }
        if (req.getEditRoles() != null) {
            user.setEditRoles(req.getEditRoles());
        }
        if (req.getEditAutomaticLinks() != null) {
            user.setEditAutomaticLinks(req.getEditAutomaticLinks());
        }
        if (req.getCreateRemoteSystems() != null) {
            user.setCreateRemoteSystems(req.getCreateRemoteSystems());
        }

        // A single save persists all flag changes together after every field has been applied.
        user.save();
    }

    /**
     * Shared by create and edit. EditRequest is a CreateRequest, so the instanceof test picks the
     * branch: edit changes only the fields the client supplied, while create fills in defaults.
     * Both branches then apply the password, contact details, notification levels and remote
     * mapping, and save once at the end.
     */
    private void createEditDriver(final User user, final CreateRequest req) {
        if (req instanceof EditRequest) {
            final String newlogin = ((EditRequest) req).getNewLogin();
            // A blank or missing newLogin keeps the current login.
            if (StringUtils.isNotBlank(newlogin)) {
                // The system administrator account keeps its login; only other accounts can be
                // renamed.
                if (user.isSystemAdministrator()) {
                    returnError("InternalError", "It is not allowed to rename the system admin account.");
                }

                // setLogin reports failure by returning false, and the remaining edits are then
                // aborted with an error.
                if (!user.setLogin(newlogin)) {
                    returnError("InternalError", "Could not change login name to '" + newlogin + "'. Edits aborted.");
                }
            }

            // On edit, a null enabled or admin value leaves the account's active and administrator
            // flags as they are.
            final Boolean enabled = req.getEnabled();
            if (enabled != null) {
                user.setActive(enabled);
            }

            final Boolean admin = req.getAdmin();
            if (admin != null) {
                user.setIsAdministrator(admin);
            }
        } else {
            // On create, an absent enabled flag means active and an absent admin flag means
            // non-administrator.
            final Boolean enabled = valOrDefault(req.getEnabled(), Boolean.TRUE);
            final Boolean admin = valOrDefault(req.getAdmin(), Boolean.FALSE);

            user.setActive(enabled);
            user.setIsAdministrator(admin);

            // The request GUID is passed to valOrDefault with a freshly generated random UUID
            // string as the default.
            user.setGuid(valOrDefault(req.getGuid(), UUID.randomUUID().toString()));
        }

        final String pwd = req.getPassword();
        // Full name, phone and email get an empty-string default and are applied only when
        // non-empty, so sending an empty string cannot clear a stored value. The password, by
        // contrast, is applied whenever it is non-null.
        final String fullName = valOrDefault(req.getFullName(),"");
        final String phone = valOrDefault(req.getPhone(),"");
        final String email = valOrDefault(req.getEmail(),"");

        final Map<String, Collection<String>> mapping = req.getRemoteMapping();

        //Get the notification level as String
        String notificationLevel = req.getNotificationLevel();
        // An absent level leaves the stored preference unchanged; only a supplied string is
        // converted with fromLevel.
        if (notificationLevel!= null) {
            //And convert to enum notificationLevel
            User.NotificationLevel userNotificationLevel = User.NotificationLevel
                    .fromLevel(notificationLevel);
            //And set User's notification level 
            user.setNotificationPreference(userNotificationLevel);
        }

        //Get the wait timeout  notification level as String
        String notificationWaitLevel = req.getNotificationWaitLevel();
        if (notificationWaitLevel!= null) {
            //And convert to enum NotificationWaitSendToLevel
            User.NotificationWaitSendToLevel userNotificationWaitLevel = User.NotificationWaitSendToLevel
                    .fromLevel(notificationWaitLevel);
            //And set User's wait timeout notification level
            user.setNotificationPreferenceWait(userNotificationWaitLevel);
        }

        // The wait and send-to preferences both parse into NotificationWaitSendToLevel, but they
        // are stored through separate setters.
        String notificationSendToLevel = req.getNotificationSendToLevel();
        if (notificationSendToLevel!= null) {
            //And convert to enum NotificationWaitSendToLevel
            User.NotificationWaitSendToLevel userNotificationSendToLevel = User.NotificationWaitSendToLevel
                    .fromLevel(notificationSendToLevel);
            //And set User's send-to notification level
            user.setNotificationPreferenceSendTo(userNotificationSendToLevel);
        }
        // Any non-null password, including an empty one, is set from plain text.
        if (pwd != null) {
            user.setPasswordPlainText(pwd);
        }
        if (!fullName.equals("")) {
            user.setRealName(fullName);
        }
        if (!phone.equals("")) {
            user.setPhone(phone);
        }
        if (!email.equals("")) {
            user.setEmail(email);
        }

        // A non-null remote mapping is handed to the engine for this user; a null mapping leaves
        // the existing remote mappings untouched.
        if (mapping != null) {
            getEngine().setUserRemoteUserMapping(user, mapping);
        }

        // Saves after every field is set; the create branch depends on this to persist the
        // defaults it chose above.
        user.save();
    }

    @Override
    public void createAuthorSubscription(final AuthorSubscriptionRequest req) {
        // getSubscriber enforces the self-or-admin rule, and the author must be an existing user.
        final User subscriber = getSubscriber(req.getLogin());
        final User author = getAuthor(req.getAuthor());

        final Role role = notNull("Role", req.getRole());
        // There is at most one subscription per subscriber and author: an existing one is reported
        // rather than replaced. The JSON role is converted to the data-model role before creation.
        validateAuthorSubscriptionNotExist(author, subscriber);
        createSubscription(subscriber, author, convertRole(role), null, null);
    }

    @Override
    public void editAuthorSubscription(final AuthorSubscriptionRequest req) {
        final User subscriber = getSubscriber(req.getLogin());
        final User author = getAuthor(req.getAuthor());

        final Role role = notNull("Role", req.getRole());

        // Fails when no subscription exists for this author; otherwise only the role changes and
        // the subscription is saved.
        final Subscription subscription = getAuthorSubscription(subscriber, author);
        subscription.setRole(convertRole(role));
        subscription.save();
    }

    @Override
    public void deleteAuthorSubscription(final DeleteAuthorSubscriptionRequest req) {
        final User subscriber = getSubscriber(req.getLogin());
        final User author = getAuthor(req.getAuthor());

        // Uses the same lookup as edit, so deleting a subscription that does not exist is an error
        // rather than a no-op.
        final Subscription subscription = getAuthorSubscription(subscriber, author);
        subscription.delete();
    }

    /**
     * Returns the subscriber's subscription to reviews by this author, or reports a RequestError
     * naming both logins when there is none.
     */
    private Subscription getAuthorSubscription(final User subscriber, final User author) {
        final Subscription subscription = subscriber.getSubscriptionForAuthor(author);
        if (Objects.isNull(subscription)) {
            returnError("RequestError", String.format("User '%s' doesn't subscribed on reviews authored by user '%s'",
                    subscriber.getLogin(), author.getLogin()));
        }
        return subscription;
    }

    private User getAuthor(final String authorLogin) {
        // The author login must be non-empty before requireUser resolves it.
        notEmpty("Author", authorLogin);

        return requireUser(authorLogin);
    }

    /**
     * Resolves the subscriber by login. A caller acting on their own subscriptions proceeds;
     * acting for anyone else requires administrator rights.
     */
    private User getSubscriber(final String login) {
        final String subscriberLogin = notEmpty(LOGIN, login);
        final User subscriber = requireUser(subscriberLogin);

        final User currentUser = requireUser();
        if (!currentUser.equals(subscriber)) {
            checkAdmin();
        }

        return subscriber;
    }

    /**
     * Guard for creation: an existing subscriber-and-author pair becomes a RequestError.
     */
    private void validateAuthorSubscriptionNotExist(final User author, final User subscriber) {
        final Subscription existedSubscription = subscriber.getSubscriptionForAuthor(author);
        if (Objects.nonNull(existedSubscription)) {
            returnError("RequestError", String.format("User '%s' is already subscribed on reviews authored by user '%s'",
                    subscriber.getLogin(), author.getLogin()));
        }
    }

    /**
     * Single creation path for all three subscription kinds. The callers shown pass exactly one of
     * author, filePattern or reviewTemplate and null for the other two. A null result from
     * subscriptionCreate becomes an InternalError.
     */
    private void createSubscription(final User subscriber,
                                    final User author,
                                    final com.welvitro.ccollab.datamodel.Role role,
                                    final String filePattern,
                                    final ReviewTemplate reviewTemplate) {
        final Subscription subscription = getEngine().subscriptionCreate(
                subscriber, null, role, author, filePattern, reviewTemplate);
        if (Objects.isNull(subscription)) {
            returnError("InternalError", "The subscription could not be created.");
        }
    }

    @Override
    public void createFileSubscription(final CreateFileSubscriptionRequest req) {
        // The client user, a target login, a non-empty file pattern and a role are all required
        // before anything else happens.
        User clientUser = requireUser();
        String login = notEmpty(LOGIN, req.getLogin());
        String filePattern = notEmpty("File Pattern", req.getFilePattern());
        Role role = notNull("Role", req.getRole());

        //Only an admin may change another user's subscriptions
        if (!clientUser.equals(requireUser(login))) {
            checkAdmin();
        }

        // if they try to replay twice, this should still be fine, they'll just overwrite the existing one.
        deleteFileSubscription(requireUser(login), filePattern);

        // The role of any replaced subscription is discarded and the request role is used.
        // requireUser(login) is resolved again at each use rather than kept in a variable.
        createSubscription(requireUser(login), null, convertRole(role), filePattern, null);
    }

    @Override
    public void createTemplateSubscription(CreateTemplateSubscriptionRequest request) {
        final String subscriberName = notEmpty("Subscriber", request.getLogin());
        // The subscriber must exist; the self-or-admin check follows once both users are known.
        final User subscriber = requireUser(subscriberName);

        User clientUser = requireUser();
        if (!clientUser.equals(subscriber)) {
            checkAdmin();
        }

        final Integer templateId = request.getTemplateId();
        final String templateName = request.getTemplateName();
        final Role roleName = notNull("Role", request.getRole());

        // getReviewTemplateByIdOrName takes either identifier, and a null result is reported with
        // MUST_ENTER_TEMPLATE.
        final ReviewTemplate reviewTemplate = getReviewTemplateByIdOrName(templateId, templateName);
        if (reviewTemplate == null) {
            returnError("RequestError", MUST_ENTER_TEMPLATE);
        }

        // Duplicate template subscriptions are refused, with the subscriber's login and the
        // template's display name in the message.
        boolean isExistTemplateSubscription = isExistTemplateSubscription(subscriber, reviewTemplate);

        if (isExistTemplateSubscription) {
            returnError("RequestError", String.format(USER_ALREADY_SUBSCRIBED_TO_TEMPLATE,
                    subscriberName,
                    reviewTemplate.getDisplayName()));
        }

        com.welvitro.ccollab.datamodel.Role role = convertRole(roleName);
        createSubscription(subscriber, null, role, null, reviewTemplate);
    }

    @Override
    public void editFileSubscription(EditFileSubscriptionRequest req) {
        User clientUser = requireUser();
        String login = notEmpty(LOGIN, req.getLogin());
        String filePattern = notEmpty("File Pattern", req.getFilePattern());
        // A request with neither a non-blank new pattern nor a role is refused before the
        // permission check, because there is nothing to change.
        if (StringUtils.isBlank(req.getNewFilePattern()) && req.getRole() == null)
            returnError("InternalError", NO_CHANGES_TO_PERSIST);

        //Only an admin may change another user's subscriptions
        if (!clientUser.equals(requireUser(login))) {
            checkAdmin();
        }
        // The edit is done as delete-then-recreate: the old subscription is removed and its role
        // remembered. A null role means no subscription had exactly this pattern, so nothing was
        // deleted.
        com.welvitro.ccollab.datamodel.Role role = deleteFileSubscription(requireUser(login), filePattern);
        if (role == null)
            returnError("InternalError", "User '" + login + "' does not have a Subscription for file pattern '" + filePattern + "'");

        if(req.getRole() != null) {
            com.welvitro.ccollab.datamodel.Role newRole = convertRoleSafe(req.getRole());
            role = (newRole != null ? newRole : role);
        }

        // A blank new pattern keeps the old pattern, so a role-only edit recreates the same
        // pattern with the new role.
        filePattern = (StringUtils.isNotBlank(req.getNewFilePattern()) ? req.getNewFilePattern() : filePattern);

        createSubscription(requireUser(login), null, role, filePattern, null);
    }

    @Override
    public void editTemplateSubscription(EditTemplateSubscriptionRequest request) {
        final User subscriber = requireUser(notEmpty(LOGIN, request.getLogin()));

        User clientUser = requireUser();
        if (!clientUser.equals(subscriber)) {
            checkAdmin();
        }

        final Integer templateId = request.getTemplateId();
        final String templateName = request.getTemplateName();
        // The template being edited must resolve. The replacement template may come back null,
        // which means keep the current template.
        final ReviewTemplate reviewTemplate = getReviewTemplateByIdOrName(templateId, templateName);
        if (reviewTemplate == null) {
            returnError("RequestError", MUST_ENTER_TEMPLATE);
        }

        final Integer newTemplateId = request.getNewTemplateId();
        final String newTemplateName = request.getNewTemplateName();
        final ReviewTemplate newReviewTemplate = getReviewTemplateByIdOrName(newTemplateId, newTemplateName);

        final Role requestRole = request.getRole();
        com.welvitro.ccollab.datamodel.Role role = null;

        // A role that convertRoleSafe cannot convert stays null, which the private overload treats
        // as no role change.
        if (requestRole != null) {
            role = convertRoleSafe(requestRole);
        }

        // Null when the subscriber has no subscription to the resolved template; the private
        // overload turns that into an error.
        final Subscription currentUserTemplateSubscription = getUserTemplateSubscription(subscriber, reviewTemplate);

        editTemplateSubscription(currentUserTemplateSubscription, newReviewTemplate, role);
    }

    /**
     * Changes the subscription object in place, unlike file edits, which delete and recreate. The
     * subscription must exist and at least one change must be requested. A new template is
     * accepted only if no other template subscription of the same user already points at it.
     */
    private void editTemplateSubscription(Subscription currentUserTemplateSubscription,
                                          ReviewTemplate newReviewTemplate,
                                          com.welvitro.ccollab.datamodel.Role newRole) {
        if (currentUserTemplateSubscription == null) {
            returnError("InternalError", USER_DOES_NOT_HAVE_SELECTED_TEMPLATE_SUBSCRIPTION);
        }

        if (newReviewTemplate == null && newRole == null) {
            returnError("InternalError", NO_CHANGES_TO_PERSIST);
        }

        if (newReviewTemplate != null) {
            User subscriber = currentUserTemplateSubscription.getSubscriber();

            // The subscription under edit is excluded from the clash check, so re-selecting its
            // own template passes. Example: a user subscribed to T1 (being edited) and T2 may move
            // the subscription to T1 but not to T2.
            if (canCreateNewTemplateSubscription(subscriber, currentUserTemplateSubscription, newReviewTemplate)) {
                currentUserTemplateSubscription.setTemplate(newReviewTemplate);
            } else {
                returnError("InternalError", String.format(USER_ALREADY_SUBSCRIBED_TO_TEMPLATE,
                        subscriber.getDisplayName(),
                        newReviewTemplate.getDisplayName()));
            }
        }

        if (newRole != null) {
            currentUserTemplateSubscription.setRole(newRole);
        }
    }


    /**
     * Returns the user's first template subscription whose template equals the given one, or null
     * for null arguments, no subscriptions, or no match.
     */
    private Subscription getUserTemplateSubscription(User subscriber, ReviewTemplate template) {
        if (subscriber == null || template == null) {
            return null;
        }

        final List<Subscription> currentUserSubscriptions = subscriber.getSubscriptions();
        if (WelvitroUtils.isEmpty(currentUserSubscriptions)) {
            return null;
        }

        for (Subscription currentUserSubscription : currentUserSubscriptions) {
            if (currentUserSubscription.isTemplateSubscription() && template.equals(
                    currentUserSubscription.getTemplate())) {
                return currentUserSubscription;
            }
        }
        return null;
    }

    @Override
    public void deleteFileSubscription(DeleteFileSubscriptionRequest request) {
        User clientUser = requireUser();
        String login = notEmpty(LOGIN, request.getLogin());
        String filePattern = notEmpty("File Pattern", request.getFilePattern());

        //Only an admin may change another user's subscriptions
        if (!clientUser.equals(requireUser(login))) {
            checkAdmin();
        }
        // The returned role is ignored here, so deleting a pattern with no matching subscription
        // produces no error, unlike the edit path.
        deleteFileSubscription(requireUser(login), filePattern);
    }

    /**
     * Removes only the first file subscription whose pattern equals filePattern exactly (a
     * case-sensitive String.equals) and returns its role, or null when none matched. Callers use
     * that null to detect a missing subscription.
     */
    private com.welvitro.ccollab.datamodel.Role deleteFileSubscription(final User subscriber, final String filePattern) {
        com.welvitro.ccollab.datamodel.Role role = null;
        for (final Subscription sub : subscriber.getSubscriptions()) {
            if (sub.isFileSubscription() && sub.getFilePattern().equals(filePattern)) {
                role = sub.getRole(); // this is only set if it matches the pattern
                sub.delete();
                break;
            }
        }
        return role;
    }

    @Override
    public void deleteTemplateSubscription(DeleteTemplateSubscriptionRequest request) {
        final String subscriberName = notEmpty(LOGIN, request.getLogin());

        final User subscriber = requireUser(subscriberName);

        User clientUser = requireUser();
        if (!clientUser.equals(subscriber)) {
            checkAdmin();
        }

        final Integer templateId = request.getTemplateId();
        final String templateName = request.getTemplateName();
        final ReviewTemplate reviewTemplate = getReviewTemplateByIdOrName(templateId, templateName);
        if (reviewTemplate == null) {
            returnError("RequestError", MUST_ENTER_TEMPLATE);
        }

        // A null role means no template subscription matching this template was found and deleted.
        com.welvitro.ccollab.datamodel.Role role = deleteTemplateSubscription(subscriber, reviewTemplate);
        if (role == null) {
            returnError("InternalError", "User '" + subscriber + "' does not have a Subscription for template '" + reviewTemplate.getDisplayName() + "'");
        }
    }

    /**
     * Deletes the first template subscription for reviewTemplate and returns its role, or null for
     * null arguments, an empty subscription list, or no match.
     */
    private com.welvitro.ccollab.datamodel.Role deleteTemplateSubscription(User subscriber, ReviewTemplate reviewTemplate) {
        com.welvitro.ccollab.datamodel.Role role = null;
        if (subscriber == null || reviewTemplate == null) {
            return null;
        }

        final List<Subscription> subscriptions = subscriber.getSubscriptions();
        if (WelvitroUtils.isEmpty(subscriptions)) {
            return null;
        }

        for (Subscription subscription : subscriptions) {
            ReviewTemplate subscriptionTemplate = subscription.getTemplate();
            if (subscription.isTemplateSubscription() && subscriptionTemplate.equals(reviewTemplate)) {
                role = subscription.getRole(); // this is only set if it matches the pattern
                subscription.delete();
                break;
            }
        }
        return role;
    }

    /**
     * Checks that provided user can create new subscription to specified review template.
     *
     * @param subscriber                         user to be subscribed to template
     * @param currentUserTemplateSubscription    template subscription to be edited
     * @param newTemplate                        new template subscriber wants to subscribe
     * @return true, if subscription can be created.
     */
    private boolean canCreateNewTemplateSubscription(User subscriber,
                                                      Subscription currentUserTemplateSubscription,
                                                      ReviewTemplate newTemplate) {
        // Both arguments must be non-null; notNull reports them under the SUBSCRIBER and
        // REVIEW_TEMPLATE names.
        notNull(SUBSCRIBER, subscriber);
        notNull(REVIEW_TEMPLATE, newTemplate);

        final List<Subscription> currentUserSubscriptions = subscriber.getSubscriptions();
        // With no subscriptions there is nothing to clash with.
        if (WelvitroUtils.isEmpty(currentUserSubscriptions)) {
            return true;
        }

        // Only template subscriptions can clash: file and author subscriptions are skipped, and so
        // is the subscription being edited.
        for (Subscription userSubscription : currentUserSubscriptions) {
            if (!userSubscription.isTemplateSubscription()) {
                continue;
            }

            if ((currentUserTemplateSubscription != null) && (currentUserTemplateSubscription.equals(userSubscription))) {
                continue;
            }

            if (newTemplate.equals(userSubscription.getTemplate())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks that provided user is already subscribed to specified review template.
     *
     * @param subscriber  user to be subscribed to template
     * @param reviewTemplate  template specified
     * @return true, if subscription already exist
     */
    private boolean isExistTemplateSubscription(User subscriber, ReviewTemplate reviewTemplate) {
        // Unlike the edit check, no subscription is excluded here, since this guards creation of a
        // brand-new subscription.
        notNull(SUBSCRIBER, subscriber);
        notNull(REVIEW_TEMPLATE, reviewTemplate);

        final List<Subscription> subscriptions = subscriber.getSubscriptions();
        if (WelvitroUtils.isEmpty(subscriptions)) {
            return false;
        }

        // Returns true at the first template subscription whose template equals reviewTemplate.
        for (Subscription subscription : subscriptions) {
            ReviewTemplate subscriptionTemplate = subscription.getTemplate();
            if (subscription.isTemplateSubscription() && subscriptionTemplate.equals(reviewTemplate)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public GetActionItemsResponse getActionItems() {
        User clientUser = requireUser();
        List<ActionItem> dmActionItems = clientUser.getActionItems();
        // Guava's Lists.transform returns a lazy view, so each ActionItem is converted when the
        // list is read, for example during serialization, and again on every later read, not at
        // this point.
        List<com.welvitro.collaborator.json.interfaces.user.ActionItem> actionItems = Lists.transform(dmActionItems,
                new Function<ActionItem, com.welvitro.collaborator.json.interfaces.user.ActionItem>() {
                    @Override
                    public com.welvitro.collaborator.json.interfaces.user.ActionItem apply(ActionItem actionItem) {
                        Review review = actionItem.getReview();
                        // Action items without a review carry a null review id and null review
                        // text.
                        Integer reviewId = review == null ? null : review.getId();
                        String reviewText = review == null ? null : review.getDisplayText(true);

                        com.welvitro.collaborator.json.interfaces.user.ActionItem actionItemInfo = JsonUtils.create(
                                com.welvitro.collaborator.json.interfaces.user.ActionItem.class);
                        actionItemInfo.setText(actionItem.getTitle());
                        actionItemInfo.setNextActionText(actionItem.getNextActionText());
                        actionItemInfo.setRelativeUrl(actionItem.getRelativeUrl());
                        actionItemInfo.setReviewText(reviewText);
                        actionItemInfo.setReviewId(reviewId);
                        // roleText is the display name of the role held on the review by the
                        // action item's user. If any link in that chain is missing (review, user,
                        // assignment or role), it becomes an empty string rather than null.
                        String roleText = null;
                        if (review != null) {
                            User user = actionItem.getUser();
                            if (user != null) {
                                Assignment assignment = review.getAssignmentForUser(user);
                                if (assignment != null) {
                                    com.welvitro.ccollab.datamodel.Role role = assignment.getRole();
                                    if (role != null) {
                                        roleText = role.getDisplayName();
                                    }
                                }
                            }
                        }
                        roleText = Strings.nullToEmpty(roleText);
                        actionItemInfo.setRoleText(roleText);

                        // reviewNeedsCommit is true only for the REVIEW_NEEDS_COMMIT type, while
                        // requiresUserAction comes from the item type itself.
                        if (ActionItemType.REVIEW_NEEDS_COMMIT.equals(actionItem.getItemType())) {
                            actionItemInfo.setReviewNeedsCommit(true);
                        } else {
                            actionItemInfo.setReviewNeedsCommit(false);
                        }

                        actionItemInfo.setRequiresUserAction(actionItem.getItemType().isUserActionRequired());
                        return actionItemInfo;
                    }
                });
        GetActionItemsResponse response = JsonUtils.create(GetActionItemsResponse.class);
        response.setActionItems(actionItems);
        return response;
    }

    @Override
    public void dismissCommitTodo(DismissCommitTodoRequest req) {
        User clientUser = getAuthedUser();
        Integer reviewId = req.getReviewId();
        // The engine is taken from the authenticated user rather than from getEngine.
        Engine engine = clientUser.getEngine();

        // A missing review id and an unknown review id produce different error codes.
        if (reviewId == null) {
            returnError("RequestError", "No review ID was provided");
        }
        Review review = engine.loadEngineObjectById(Review.class, reviewId);
        if (review == null) {
            returnError("ReviewNotFound", "The review with id " + reviewId + " could not be found.");
        }

        //Find the commit todo for this user and review
        List<Todo> commitTodos = engine.todoFind(clientUser, review, Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 1);

        if (commitTodos.isEmpty()) {
            returnError("CommitTodoNotFound", "The review with id " + reviewId + " does not have an open commit todo for "
                    + clientUser.getDisplayName() + ".");
        }

        Todo commitTodo = commitTodos.get(0);
        commitTodo.markClosed();
        commitTodo.save();
    }

    @Override
    public SuggestedReviewsResponse getSuggestedReviews(SuggestedReviewsRequest req) {
        final String scmChangelistId = req.getChangelistId();

        List<Review> reviews;
        if (req.getSuggestionType() == SuggestionType.UPLOAD) {
            reviews = getAuthedUser().getReviewsCanUploadChangelists(scmChangelistId);
        } else {
            int maxResults = 300;
            if (req.getMaxResults() != null) {
                maxResults = req.getMaxResults();
            }
            // Finds the reviews of the user's open commit todos
            List<Todo> todos = getAuthedUser().getEngine().todoFind(getAuthedUser(), null, Todo.Status.OPEN,
                    Todo.Action.COMMIT_REVIEWED_MATERIALS, maxResults);
            reviews = new ArrayList<Review>();
            for (Todo todo : todos) {
                if (todo.getReview() != null) {
                    reviews.add(todo.getReview());
                }
            }
        }

        // Reviews containing the changelist come first, latest changelist first;
        // the rest are ordered by most recent activity.
        final Ordering<Review> comparator = Ordering.from(new Comparator<Review>() {
            // Greater means better. A review containing the changelist ranks above one that does
            // not. Two reviews that both contain it compare by the date of their most recent
            // matching changelist, then by Changelist's own order. Two without it compare by last
            // activity, then by Review's own order.
            @Override
            public int compare(Review r1, Review r2) {
                Changelist c1 = r1.getMostRecentChangelist(scmChangelistId);
                Changelist c2 = r2.getMostRecentChangelist(scmChangelistId);

                // Review containing changelist is always better than not
                if ((c1 != null) && (c2 != null)) {
                    int c = c1.getDate().compareTo(c2.getDate());
                    if (c == 0) {
                        return c1.compareTo(c2);
                    }
                    return c;
                } else if (c1 != null) {
                    // Positive means r1 ranks higher, because only r1 contains the changelist.
                    return 1;
                } else if (c2 != null) {
                    return -1;
                }
                // Otherwise, most recent is best.
                int c = r1.getLastActivity().compareTo(r2.getLastActivity());
                if (c == 0) {
                    return r1.compareTo(r2);
                }
                return c;
            }
        }); // the worst review is at the head of the queue below, the best comes out last

        //Use a PriorityQueue to keep at most maxResults reviews
        int initialCapacity = 1;
        // The capacity is maxResults when given, else 1, since the queue then grows without bound.
        // A maxResults below 1 makes the PriorityQueue constructor throw IllegalArgumentException.
        if (req.getMaxResults() != null) {
            initialCapacity = req.getMaxResults();
        }

        final PriorityQueue<Review> sorted = new PriorityQueue<Review>(initialCapacity, comparator);

        // Without maxResults every review is kept. With it, the heap holds at most maxResults
        // reviews and its head is the worst one kept. Example with maxResults 2: A has no
        // changelist and activity 1, B has the changelist, C has no changelist and activity 3. A
        // and B fill the heap with A at the head; C beats A, so A is polled and C is added.
        for (Review review : reviews) {
            if (req.getMaxResults() == null) {
                sorted.add(review);
            } else if (sorted.size() >= req.getMaxResults()) {
                // If the review we're adding is better than the top of the heap (the worst one kept),
                // then we remove the top and add the current one.  Otherwise, we can discard the current one.
                if (comparator.compare(sorted.element(), review) < 0) {
                    sorted.poll();
                    sorted.add(review);
                }
            } else {
                sorted.add(review);
            }
        }

        LinkedList<SuggestedReview> sortedReviews = Lists.newLinkedList();
        // Polling yields the worst review first, and addFirst reverses that so the list starts
        // with the best. Continuing the example, C and then B are polled, giving the list B, C.
        while (!sorted.isEmpty()) {
            Review review = sorted.poll();

            SuggestedReview suggested = JsonUtils.create(SuggestedReview.class);
            // containsChangelist is recomputed for each review so the client can tell ranked
            // matches from reviews ordered by activity.
            suggested.setContainsChangelist(review.getMostRecentChangelist(scmChangelistId) != null);
            suggested.setLastModified(review.getLastActivity());
            suggested.setDisplayText(review.getDisplayText(true));
            suggested.setReviewId(review.getId());
            sortedReviews.addFirst(suggested);
        }

        final SuggestedReviewsResponse response = JsonUtils.create(SuggestedReviewsResponse.class);
        response.setSuggestedReviews(sortedReviews);
        return response;
    }

    @Override
    public UserDefectsResponse getDefects(UserFindByLoginRequest request) {
        final User dmUser = requireUser(notEmpty(LOGIN, request.getLogin()));

        final List<DefectInfo> receivedDefects = new LinkedList<DefectInfo>();
        final List<DefectInfo> createdDefects = new LinkedList<DefectInfo>();

        Engine engine = getEngine();

        // Received defects: for every assignment in which this user holds an author role, all
        // defects on that review, whoever raised them.
        for (Assignment assignment : engine.assignmentsFind(Integer.MAX_VALUE, null, dmUser)) {
            if (assignment.getRole().isAuthor()) {
                for (Defect defect : engine.defectsFind(Integer.MAX_VALUE, assignment.getReview(), null)) {
                    receivedDefects.add(ReviewServiceImpl.defectToDefectInfoHelper(defect));
                }
            }
        }

        // Defects looked up with this user as the filter argument and no review restriction fill
        // the created list.
        for (Defect defect : engine.defectsFind(Integer.MAX_VALUE, null, dmUser)) {
            createdDefects.add(ReviewServiceImpl.defectToDefectInfoHelper(defect));
        }

        final UserDefectsResponse response = JsonUtils.create(UserDefectsResponse.class);
        response.setReceivedDefects(receivedDefects);
        response.setCreatedDefects(createdDefects);
        return response;
    }

    @Override
    public UserCommentsResponse getComments(UserCommentsRequest request) {
        final User dmUser = requireUser(notEmpty(LOGIN, request.getLogin()));

        final String desiredType = request.getType();

        final Set<CommentType> desiredCommentTypes = new HashSet<CommentType>();
        // The type filter is a pipe-separated list of codes; each code is trimmed and converted by
        // ReviewServiceImpl. An unrecognized code stops the request with the converter's message.
        // Example: the type "x | y" yields the codes "x" and "y".
        if (!Strings.isNullOrEmpty(desiredType)) {
            for (String code : desiredType.split("\\|")) {
                try {
                    desiredCommentTypes.add(ReviewServiceImpl.convertJsonCommentTypeCodeToCommentType(code.trim()));
                } catch (IllegalArgumentException ex) {
                    returnError("InternalError", ex.getMessage());
                }
            }
        }

        // An empty or absent list of review ids means all reviews.
        final Set<Integer> desiredReviewIDs = new HashSet<Integer>();
        if (request.getReviewIds() != null) {
            desiredReviewIDs.addAll(request.getReviewIds());
        }

        final List<CommentInfo> receivedComments = new LinkedList<CommentInfo>();
        final List<CommentInfo> createdComments = new LinkedList<CommentInfo>();

        final Engine engine = getEngine();

        for (Assignment assignment : engine.assignmentsFind(Integer.MAX_VALUE, null, dmUser)) {
            // Received comments: comments on every review where the user holds an author role,
            // limited to the desired review ids when any were given.
            if (assignment.getRole().isAuthor() && (desiredReviewIDs.isEmpty() || desiredReviewIDs.contains(
                    assignment.getReview().getId()))) {
                for (Comment c : engine.commentsFind(Integer.MAX_VALUE, assignment.getReview(), null, null, null)) {
                    // With no type filter, only USER_COMMENT and FILE_ANNOTATION comments are
                    // returned, not every type.
                    if (desiredCommentTypes.isEmpty()) {
                        if (c.getType() == CommentType.USER_COMMENT || c.getType() == CommentType.FILE_ANNOTATION) {
                            receivedComments.add(ReviewServiceImpl.commentToCommentInfoHelper(c));
                        }
                    } else {
                        if (desiredCommentTypes.contains(c.getType())) {
                            receivedComments.add(ReviewServiceImpl.commentToCommentInfoHelper(c));
                        }
                    }
                }
            }
        }

        // Comments looked up with this user as the filter argument fill the created list; the same
        // review-id and type rules apply as for received comments.
        for (Comment c : engine.commentsFind(Integer.MAX_VALUE, null, dmUser, null, null)) {
            if (desiredReviewIDs.isEmpty() || desiredReviewIDs.contains(c.getReviewId())) {
                if (desiredCommentTypes.isEmpty()) {
                    if (c.getType() == CommentType.USER_COMMENT || c.getType() == CommentType.FILE_ANNOTATION) {
                        createdComments.add(ReviewServiceImpl.commentToCommentInfoHelper(c));
                    }
                } else {
                    if (desiredCommentTypes.contains(c.getType())) {
                        createdComments.add(ReviewServiceImpl.commentToCommentInfoHelper(c));
                    }
                }
            }
        }

        final UserCommentsResponse response = JsonUtils.create(UserCommentsResponse.class);
        response.setReceivedComments(receivedComments);
        response.setCreatedComments(createdComments);
        return response;
    }

    @Override
    public UserInfo getSelfUser() {
        // Describes the caller as resolved by getAuthedUser, so no login is taken from the
        // request.
        final User user = getAuthedUser();
        return ConvertUtility.getUserInfo(user);
    }

    @Override
    public ClientActionItemResponse getClientActionItems(ClientGuidRequest request) {
        // Requires a ticketed user. The client GUID goes to the factory so that each item is built
        // for that client.
        final User currentUser = getCollabService().requireTicketedUser();
        final String clientGuid = request.getClientGuid();
        final List<ActionItem> serverActionItems = currentUser.getActionItems();
        // Sized to the server list because exactly one client item is produced per server action
        // item.
        final List<ClientActionItem> clientActionItems = Lists.newArrayListWithCapacity(serverActionItems.size());
        for (final ActionItem actionItem : serverActionItems) {
            // Each server item is wrapped by ServerDMFactory and initialized with
            // initAfterDeserialize before any of its values are copied into the JSON object.
            final DMClientActionItem dmClientActionItem = ServerDMFactory.newClientActionItem(actionItem, clientGuid, currentUser);
            dmClientActionItem.initAfterDeserialize();

            final ClientActionItem clientActionItem = JsonUtils.create(ClientActionItem.class);
            clientActionItem.setClientScmMaterials(ConvertUtility.getClientScmMaterials(dmClientActionItem.getClientScmMaterials()));
            clientActionItem.setNextActionText(dmClientActionItem.getNextActionText());
            clientActionItem.setRelativeUrl(dmClientActionItem.getRelativeUrl());
            clientActionItem.setRequiresUserAction(dmClientActionItem.getType().isUserActionRequired());
            if (ActionItemType.REVIEW_NEEDS_COMMIT.equals(dmClientActionItem.getType())) {
                clientActionItem.setReviewNeedsCommit(true);
            } else {
                clientActionItem.setReviewNeedsCommit(false);
            }
            clientActionItem.setReviewId(dmClientActionItem.getReviewId());
            clientActionItem.setReviewText(dmClientActionItem.getReviewText());
            clientActionItem.setRoleText(dmClientActionItem.getRoleText());

            clientActionItems.add(clientActionItem);
        }

        final ClientActionItemResponse response = JsonUtils.create(ClientActionItemResponse.class);
        response.setClientActionItems(clientActionItems);
        return response;
    }

    @Override
    public SystemGlobalValuesResponse getClientSystemGlobalValues(SystemGlobalValuesRequest request) {
        // Requires a ticketed user; only the names listed in the switch below are answered with
        // real values.
        final User currentUser = getCollabService().requireTicketedUser();
        final SystemGlobals globals = getEngine().getSystemGlobals();

        final Map<String, String> responseMap = new HashMap<String, String>();
        for (String settingName : request.getSystemGlobalValuesNames()) {
            final String response;

            // Switching on a null name throws NullPointerException. Unknown names get an error
            // string as their value instead of failing the whole request.
            switch (settingName) {
                case "showGroupSelect":
                    // showGroupSelect is "true" only when the product supports groups and the user
                    // has a default group to associate with new reviews.
                    response = String.valueOf(Product.getFeatures().supportsGroups() && (currentUser.getDefaultGroupToAssociateWithReview() != null));
                    break;

                case "bugCreateUrlTemplate":
                    response = globals.getBugCreateUrlTemplate();
                    break;

                case "defectLabelSingular":
                    response = globals.getDefectLabelSingular();
                    break;

                case "defectsLabelPlural":
                    response = globals.getDefectsLabelPlural();
                    break;

                case "groupLabelSingular":
                    response = globals.getGroupLabelSingular();
                    break;

                default:
                    response = "ERROR: setting not found or access denied.";
            }
            // A name repeated in the request overwrites its own key with the same value, so the
            // map holds one entry per distinct name.
            responseMap.put(settingName, response);
        }

        final SystemGlobalValuesResponse response = JsonUtils.create(SystemGlobalValuesResponse.class);
        response.setSystemGlobalValues(responseMap);
        return response;
    }
}
