/*
 * Read-only request pairing filter text with a guid string; both are null when omitted.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class ParticipantFilterRequest {
    private String filterText;
    private String guid;

    public String getFilterText() {
        return filterText;
    }

    public String getGuid() {
        return guid;
    }
}
