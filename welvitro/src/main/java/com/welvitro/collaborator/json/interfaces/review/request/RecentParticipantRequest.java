/*
 * Read-only request pairing a guid with a template id; each is null when omitted.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class RecentParticipantRequest {
    private String guid;
    private Integer templateId;

    public String getGuid() {
        return guid;
    }

    public Integer getTemplateId() {
        return templateId;
    }
}
