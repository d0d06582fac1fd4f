/*
 * Names the login and author whose subscription is to be removed.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class DeleteAuthorSubscriptionRequest {
    private String author;
    private String login;

    public String getAuthor() {
        return author;
    }

    public String getLogin() {
        return login;
    }
}
