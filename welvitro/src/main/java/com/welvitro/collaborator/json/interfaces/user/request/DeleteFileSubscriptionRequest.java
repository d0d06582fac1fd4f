/*
 * Names the login and file pattern of a file subscription to remove; no role is needed.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class DeleteFileSubscriptionRequest {
    private String filePattern;
    private String login;

    public String getFilePattern() {
        return filePattern;
    }

    public String getLogin() {
        return login;
    }
}
