/*
 * Input for UserService.getSuggestedReviews: a changelist id, a result cap and a suggestion type,
 * whose only constant is UPLOAD.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class SuggestedReviewsRequest {
    private String changelistId;
    private Integer maxResults;
    private SuggestionType suggestionType;

    public String getChangelistId() {
        return changelistId;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public SuggestionType getSuggestionType() {
        return suggestionType;
    }
}
