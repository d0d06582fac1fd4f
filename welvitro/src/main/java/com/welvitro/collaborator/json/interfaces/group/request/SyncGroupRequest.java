/*
 * Carries sync input under a guid: XML content as raw bytes, two Boolean options and a user login.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public class SyncGroupRequest implements HasGuid {
    private Boolean createUsers;
    private Boolean deleteGroups;
    private byte[] syncXmlBytes;
    private String userLogin;
    private String guid;

    public Boolean getCreateUsers() {
        return createUsers;
    }

    public Boolean getDeleteGroups() {
        return deleteGroups;
    }

    /**
     * Returns the stored array itself rather than a copy, so writes through it change this
     * request.
     */
    public byte[] getSyncXmlBytes() {
        return syncXmlBytes;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getGuid() {
        return guid;
    }
}
