/*
 * Handles Perforce maintenance calls: changing a changelist's SCM identifier, and creating local
 * users for Perforce users that have no matching login. syncUsers only adds missing users and
 * never edits existing ones.
 */
package com.welvitro.ccollab.jsonrpc.impl.admin;

import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.scm.request.P4SyncUsersRequest;
import com.welvitro.collaborator.json.interfaces.scm.request.P4UpdateChangelistRequest;
import com.welvitro.collaborator.json.interfaces.scm.response.P4SyncUsersResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.services.admin.ScmService;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.perforce.PerforceSystem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScmServiceImpl extends ServiceImpl implements ScmService {

    private static final Log log = LogFactory.getLog(ScmServiceImpl.class);

    @Override
    public void updatechangelistid(P4UpdateChangelistRequest request) {
        PerforceSystem perforceScm = PerforceSystem.INSTANCE;
        ScmConnectionParameters scmParams = ScmConnectionParameters.fromList(request.getConfigList());
        Scm exemplar = getEngine().scmByServerConfiguration(perforceScm, scmParams);
        getEngine().changelistScmIdentifierUpdate(exemplar, request.getOldId(), request.getNewId());
    }

    @Override
    public P4SyncUsersResponse syncUsers(P4SyncUsersRequest request) {
        // All users are loaded once, and each Perforce user is matched by a case-insensitive login
        // comparison in a linear scan of that list.
        int numUsersInSystem = getEngine().usersNumTotal();
        List<User> collabUsers = getEngine().usersFind(numUsersInSystem);

        List<UserInfo> createUserFailures = new ArrayList<>();
        for (UserInfo scmUser : request.getP4Users()) {
            User collabUser = null;
            for (User user : collabUsers) {
                if (user.getLogin().equalsIgnoreCase(scmUser.getLogin())) {
                    collabUser = user;
                    break;
                }
            }

            // Users created here are not added to collabUsers, so a login repeated in the request
            // reaches userCreate again. A null from userCreate is recorded as a failure and that
            // user is skipped.
            if (collabUser == null) {
                collabUser = getEngine().userCreate(scmUser.getLogin());
                if (collabUser == null) {
                    createUserFailures.add(scmUser);
                    continue;
                }
                collabUser.setRealName(scmUser.getFullName());
                collabUser.setEmail(scmUser.getEmail());
                collabUser.save();
            }
        }

        P4SyncUsersResponse response = JsonUtils.create(P4SyncUsersResponse.class);

        response.setSuccess(true);

        // Each failed login is followed by the line separator, and no separator follows the colon:
        // failures u1 and u2 give "Some users were not added:u1", then "u2" on the next line.
        if (createUserFailures.size() > 0) {
            StringBuilder errorMessage = new StringBuilder("Some users were not added:");
            for (UserInfo user : createUserFailures) {
                errorMessage.append(user.getLogin()).append(System.getProperty("line.separator"));
            }

            response.setSuccess(false);
            response.setErrorMessage(errorMessage.toString());
        }

        return response;
    }

}
