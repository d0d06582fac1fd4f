/*
 * Carries an author, a count and a Role for a subscription under the given guid. It is read-only,
 * and count is an Integer that throws if unboxed while null.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.user.request.Role;

public class AuthorSubscriptionCreateRequest implements HasGuid {
    private String author;
    private Integer count;
    private Role role;
    private String guid;

    public String getAuthor() {
        return author;
    }

    public Integer getCount() {
        return count;
    }

    public Role getRole() {
        return role;
    }

    public String getGuid() {
        return guid;
    }
}
