/*
 * Lookups of one group take HasGuid, while getGroupList takes HasReviewId. create, edit and
 * findGroupByGuid return GroupDescription, written with its full package name. Template commands
 * and addChild return SuccessResponse, syncGroup returns its own response, and most membership and
 * subscription commands return nothing.
 */
package com.welvitro.collaborator.json.services.admin;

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
import com.welvitro.collaborator.json.interfaces.group.response.GroupMemberListResponse;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;
import com.welvitro.collaborator.json.interfaces.group.response.SyncGroupResponse;
import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

/**
 * Groups: creation, lookup, members, admins, synchronisation, templates and subscriptions.
 */
public interface GroupService {
    /**
     * Each subscription kind and action has its own request type here, unlike UserService, where
     * author create and edit share one.
     */
    void deleteFilePatternSubscription(FilePatternSubscriptionDeleteRequest request);

    void editTemplateSubscription(TemplateSubscriptionEditRequest request);

    void deleteTemplateSubscription(TemplateSubscriptionDeleteRequest request);

    void createTemplateSubscription(TemplateSubscriptionCreateRequest request);

    void editFilePatternSubscription(FilePatternSubscriptionEditRequest request);

    void createFilePatternSubscription(FilePatternSubscriptionCreateRequest request);

    void createAuthorSubscription(AuthorSubscriptionCreateRequest request);

    void editAuthorSubscription(AuthorSubscriptionEditRequest request);

    void deleteAuthorSubscription(AuthorSubscriptionDeleteRequest request);

    com.welvitro.collaborator.json.interfaces.group.response.GroupDescription findGroupByGuid(HasGuid request);

    com.welvitro.collaborator.json.interfaces.group.response.GroupDescription create(CreateGroupRequest request);

    /**
     * Keyed by HasReviewId, unlike getGroups, which takes no argument.
     */
    GroupListResponse getGroupList(HasReviewId request);

    /**
     * getGroupsAsMember and getGroupsAsAdmin take the same UserMemberRequest as addUser,
     * removeUser, addAdmin and removeAdmin.
     */
    GroupListResponse getGroupsAsMember(UserMemberRequest request);

    GroupListResponse getGroupsAsAdmin(UserMemberRequest request);

    GroupListResponse getGroups();

    com.welvitro.collaborator.json.interfaces.group.response.GroupDescription edit(EditGroupRequest request);

    void delete(DeleteGroupRequest request);

    void addAdmin(UserMemberRequest request);

    void removeAdmin(UserMemberRequest request);

    /**
     * getMembers takes HasGuid, the same input as findGroupByGuid.
     */
    GroupMemberListResponse getMembers(HasGuid request);

    void addUser(UserMemberRequest request);

    void removeUser(UserMemberRequest request);

    /**
     * The all-users group has its own request type and commands, separate from addGroup and
     * removeGroup.
     */
    void addAllUsersGroup(AllUsersMemberRequest request);

    void removeAllUsersGroup(AllUsersMemberRequest request);

    /**
     * addGroup and removeGroup use GroupMemberRequest; addChild at the end uses ChildAddRequest
     * and returns SuccessResponse instead of void.
     */
    void addGroup(GroupMemberRequest request);

    void removeGroup(GroupMemberRequest request);

    /**
     * The only command that returns a SyncGroupResponse.
     */
    SyncGroupResponse syncGroup(SyncGroupRequest request);

    /**
     * Template commands come as single and all-at-once pairs, plus setDefault, and all of them
     * report through SuccessResponse.
     */
    SuccessResponse addTemplate(TemplateAddRequest request);

    SuccessResponse addAllTemplates(TemplateAddAllRequest request);

    SuccessResponse removeTemplate(TemplateRemoveRequest request);

    SuccessResponse removeAllTemplates(TemplateRemoveAllRequest request);

    SuccessResponse setDefault(TemplateDefaultRequest request);

    SuccessResponse addChild(ChildAddRequest request);
}
