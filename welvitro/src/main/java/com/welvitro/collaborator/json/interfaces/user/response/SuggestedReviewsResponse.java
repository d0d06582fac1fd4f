/*
 * Result of UserService.getSuggestedReviews; the request names a maxResults cap, but this class
 * itself imposes no size limit.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.user.SuggestedReview;
import java.util.List;

public class SuggestedReviewsResponse {
    private List<SuggestedReview> suggestedReviews;

    public List<SuggestedReview> getSuggestedReviews() {
        return suggestedReviews;
    }

    public void setSuggestedReviews(List<SuggestedReview> suggestedReviews) {
        this.suggestedReviews = suggestedReviews;
    }
}
