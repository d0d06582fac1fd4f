/*
 * Input for UserService.getComments: a login and the review ids to look in.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

import java.util.List;

public class UserCommentsRequest {
    private String login;
    private List<Integer> reviewIds;
    /**
     * The type arrives as a plain String rather than an enum, so no set of values is enforced
     * here.
     */
    private String type;

    public String getLogin() {
        return login;
    }

    public List<Integer> getReviewIds() {
        return reviewIds;
    }

    public String getType() {
        return type;
    }
}
