/*
 * Carries the review id that UserService.dismissCommitTodo receives.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class DismissCommitTodoRequest {
    private Integer reviewId;

    public Integer getReviewId() {
        return reviewId;
    }
}
