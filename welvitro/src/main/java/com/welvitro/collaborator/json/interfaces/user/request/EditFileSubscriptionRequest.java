/*
 * Input for UserService.editFileSubscription: the current file pattern, its replacement and a
 * role, for the user named by login.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class EditFileSubscriptionRequest {
    private String filePattern;
    private String login;
    private String newFilePattern;
    private Role role;

    public String getFilePattern() {
        return filePattern;
    }

    public String getLogin() {
        return login;
    }

    public String getNewFilePattern() {
        return newFilePattern;
    }

    public Role getRole() {
        return role;
    }
}
