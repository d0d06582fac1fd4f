/*
 * Read-only fields shared by CreateReviewRequest and EditReviewRequest: title, deadline, group
 * GUID, access policy, template by id or name, and four CustomField lists for review, checklist
 * item, internal and participant fields. It has getters only, so its fields arrive by reflection
 * and each is null when omitted.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import java.util.Date;
import java.util.List;

public class BaseReview {
    private AccessPolicy accessPolicy;
    private List<CustomField> checklistItemCustomFields;
    private List<CustomField> customFields;
    private Date deadline;
    private String groupGuid;
    private List<CustomField> internalCustomFields;
    private List<CustomField> participantCustomFields;
    /**
     * templateId and templateName are separate fields; nothing here makes them agree or requires
     * either one.
     */
    private Integer templateId;
    private String templateName;
    private String title;

    public AccessPolicy getAccessPolicy() {
        return accessPolicy;
    }

    public List<CustomField> getChecklistItemCustomFields() {
        return checklistItemCustomFields;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public Date getDeadline() {
        return deadline;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public List<CustomField> getInternalCustomFields() {
        return internalCustomFields;
    }

    public List<CustomField> getParticipantCustomFields() {
        return participantCustomFields;
    }

    public Integer getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTitle() {
        return title;
    }
}
