/*
 * Pairs the current pattern and role with new values for pattern, count and role, all under one
 * guid. It has the same shape as the author subscription edit, with filePattern in place of
 * author.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.user.request.Role;

public class FilePatternSubscriptionEditRequest implements HasGuid {
    private String filePattern;
    private Integer newCount;
    private String newFilePattern;
    private Role newRole;
    private Role role;
    private String guid;

    public String getFilePattern() {
        return filePattern;
    }

    public Integer getNewCount() {
        return newCount;
    }

    public String getNewFilePattern() {
        return newFilePattern;
    }

    public Role getNewRole() {
        return newRole;
    }

    public Role getRole() {
        return role;
    }

    public String getGuid() {
        return guid;
    }
}
