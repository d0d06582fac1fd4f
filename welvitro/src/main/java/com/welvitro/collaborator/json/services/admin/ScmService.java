/*
 * Declares two SCM operations: updatechangelistid takes a P4UpdateChangelistRequest and returns
 * nothing, while syncUsers returns a P4SyncUsersResponse for its P4SyncUsersRequest.
 */
package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.scm.request.P4SyncUsersRequest;
import com.welvitro.collaborator.json.interfaces.scm.request.P4UpdateChangelistRequest;
import com.welvitro.collaborator.json.interfaces.scm.response.P4SyncUsersResponse;

/**
 * SCM commands: changelist id updates and user synchronisation.
 */
public interface ScmService {
    void updatechangelistid(P4UpdateChangelistRequest request);

    P4SyncUsersResponse syncUsers(P4SyncUsersRequest request);
}
