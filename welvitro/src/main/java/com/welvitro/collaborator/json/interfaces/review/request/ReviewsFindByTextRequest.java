/*
 * Read-only text search with search text, a findPlace string and a custom field name; all are
 * plain strings and null when omitted.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class ReviewsFindByTextRequest {
    private String customFieldName;
    private String findPlace;
    private String searchText;

    public String getCustomFieldName() {
        return customFieldName;
    }

    public String getFindPlace() {
        return findPlace;
    }

    public String getSearchText() {
        return searchText;
    }
}
