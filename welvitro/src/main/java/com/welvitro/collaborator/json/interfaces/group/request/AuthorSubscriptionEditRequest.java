/*
 * Pairs the current author and role with new values for author, count and role, all under one
 * guid. Every field is read-only and may be null.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.user.request.Role;

public class AuthorSubscriptionEditRequest implements HasGuid {
    private String author;
    /**
     * The new* fields mirror the create request's author, count and role.
     */
    private String newAuthor;
    private Integer newCount;
    private Role newRole;
    private Role role;
    private String guid;

    public String getAuthor() {
        return author;
    }

    public String getNewAuthor() {
        return newAuthor;
    }

    public Integer getNewCount() {
        return newCount;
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
