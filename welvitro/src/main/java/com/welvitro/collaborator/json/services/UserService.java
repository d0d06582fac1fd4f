/*
 * Each command takes one request object or none and returns a response wrapper, a bare UserInfo or
 * nothing, and none is marked @NoAuthRequired. Lookups go by guid, login, numeric id, or remote
 * system plus username. Creation and editing use CreateRequest and its subclass EditRequest.
 * Subscriptions come in author, file-pattern and template kinds, each with create, edit and
 * delete, and the edit requests name the old and new value side by side.
 */
package com.welvitro.collaborator.json.services;

import com.welvitro.collaborator.json.interfaces.serverinfo.request.SystemGlobalValuesRequest;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.SystemGlobalValuesResponse;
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
import com.welvitro.collaborator.json.interfaces.user.request.SuggestedReviewsRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserCommentsRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByGuidRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByLoginRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserFindByRemoteServiceAndRemoteUserRequest;
import com.welvitro.collaborator.json.interfaces.user.request.UserIdRequest;
import com.welvitro.collaborator.json.interfaces.user.response.ClientActionItemResponse;
import com.welvitro.collaborator.json.interfaces.user.response.GetActionItemsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.SuggestedReviewsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserCommentsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserDefectsResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserFindByRemoteServiceAndRemoteUserResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.interfaces.user.response.UserListResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserLoginResponse;

/**
 * Users: lookup, creation and editing, permissions, subscriptions, action items, suggested reviews, defects and comments.
 */
public interface UserService {
    UserListResponse getUserList();

    /**
     * findUserByGuid and findUserByLogin return the bare UserInfo, while findUserLoginByUserId
     * returns only the login wrapped in UserLoginResponse.
     */
    UserInfo findUserByGuid(UserFindByGuidRequest request);

    UserInfo findUserByLogin(UserFindByLoginRequest request);

    UserLoginResponse findUserLoginByUserId(UserIdRequest request);

    UserFindByRemoteServiceAndRemoteUserResponse findUserByRemoteServiceAndRemoteUser(UserFindByRemoteServiceAndRemoteUserRequest request);

    void create(CreateRequest req);

    /**
     * EditRequest extends CreateRequest, so it carries every create field plus newLogin, which
     * lets a login change travel with the other edits.
     */
    void edit(EditRequest req);

    /**
     * editPermissions takes the same UserPermissions type that getPermissions returns, while
     * reading is keyed by a login request.
     */
    UserPermissions getPermissions(UserFindByLoginRequest req);

    void editPermissions(UserPermissions req);

    /**
     * Author subscriptions use one request type for both create and edit; delete uses its own
     * type.
     */
    void createAuthorSubscription(AuthorSubscriptionRequest req);

    void editAuthorSubscription(AuthorSubscriptionRequest req);

    void deleteAuthorSubscription(DeleteAuthorSubscriptionRequest req);

    void createFileSubscription(CreateFileSubscriptionRequest req);

    void createTemplateSubscription(CreateTemplateSubscriptionRequest request);

    /**
     * The edit request names the existing pattern and its replacement together with a login and a
     * role.
     */
    void editFileSubscription(EditFileSubscriptionRequest req);

    void editTemplateSubscription(EditTemplateSubscriptionRequest request);

    void deleteFileSubscription(DeleteFileSubscriptionRequest request);

    void deleteTemplateSubscription(DeleteTemplateSubscriptionRequest request);

    GetActionItemsResponse getActionItems();

    /**
     * Takes only a reviewId; no user is part of the request.
     */
    void dismissCommitTodo(DismissCommitTodoRequest req);

    /**
     * maxResults is an Integer, so it can arrive null, and the request class gives it no default.
     */
    SuggestedReviewsResponse getSuggestedReviews(SuggestedReviewsRequest req);

    /**
     * Reuses UserFindByLoginRequest, so defects are asked for per login, while getComments takes a
     * login plus review ids and a type.
     */
    UserDefectsResponse getDefects(UserFindByLoginRequest request);

    UserCommentsResponse getComments(UserCommentsRequest request);

    UserInfo getSelfUser();

    /**
     * The answer nests action items, SCM materials, changelists, files and defects, all under one
     * ClientGuidRequest.
     */
    ClientActionItemResponse getClientActionItems(ClientGuidRequest request);

    SystemGlobalValuesResponse getClientSystemGlobalValues(SystemGlobalValuesRequest request);
}
