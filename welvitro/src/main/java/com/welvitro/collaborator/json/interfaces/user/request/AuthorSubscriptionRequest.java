/*
 * Names a login, an author to subscribe to, and a Role, all read-only through getters.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class AuthorSubscriptionRequest {
    private String author;
    private String login;
    private Role role;

    public String getAuthor() {
        return author;
    }

    public String getLogin() {
        return login;
    }

    public Role getRole() {
        return role;
    }
}
