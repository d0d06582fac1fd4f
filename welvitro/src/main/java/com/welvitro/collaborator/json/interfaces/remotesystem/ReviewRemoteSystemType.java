/*
 * Lists the three kinds a RemoteSystem's type can take.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem;

public enum ReviewRemoteSystemType {
    WORKITEM, PR, PR_WORKITEM
}
