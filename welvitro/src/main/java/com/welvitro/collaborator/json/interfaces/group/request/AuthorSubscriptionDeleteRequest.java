/*
 * Names the author subscription to remove by author and Role under the given guid. Unlike the
 * create request it carries no count, only the author and role pair.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.user.request.Role;

public class AuthorSubscriptionDeleteRequest implements HasGuid {
    private String author;
    private Role role;
    private String guid;

    public String getAuthor() {
        return author;
    }

    public Role getRole() {
        return role;
    }

    public String getGuid() {
        return guid;
    }
}
