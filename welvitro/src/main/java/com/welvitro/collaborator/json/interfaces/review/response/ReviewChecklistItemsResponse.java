/*
 * Mutable response wrapping a list of ReviewChecklistItem entries. The list stays null until set,
 * and the setter keeps the caller's list as it is.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.ReviewChecklistItem;
import java.util.List;

public class ReviewChecklistItemsResponse {
    private List<ReviewChecklistItem> reviewChecklistItems;

    public List<ReviewChecklistItem> getReviewChecklistItems() {
        return reviewChecklistItems;
    }

    public void setReviewChecklistItems(List<ReviewChecklistItem> reviewChecklistItems) {
        this.reviewChecklistItems = reviewChecklistItems;
    }
}
