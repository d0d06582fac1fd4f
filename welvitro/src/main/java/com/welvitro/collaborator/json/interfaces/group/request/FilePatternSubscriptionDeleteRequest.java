/*
 * Picks the file pattern subscription to remove by pattern and Role under the given guid. Unlike
 * the create request it carries no count.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.user.request.Role;

public class FilePatternSubscriptionDeleteRequest implements HasGuid {
    private String filePattern;
    private Role role;
    private String guid;

    public String getFilePattern() {
        return filePattern;
    }

    public Role getRole() {
        return role;
    }

    public String getGuid() {
        return guid;
    }
}
