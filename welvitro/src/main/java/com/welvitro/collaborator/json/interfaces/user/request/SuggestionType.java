/*
 * UPLOAD is the only constant, the kind SuggestedReviewsRequest carries.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public enum SuggestionType {
    UPLOAD
}
