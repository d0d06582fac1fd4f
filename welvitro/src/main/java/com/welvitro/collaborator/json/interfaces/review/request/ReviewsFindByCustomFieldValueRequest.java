/*
 * Read-only search by a custom field name and search text; both are null when omitted.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class ReviewsFindByCustomFieldValueRequest {
    private String customFieldName;
    private String searchText;

    public String getCustomFieldName() {
        return customFieldName;
    }

    public String getSearchText() {
        return searchText;
    }
}
