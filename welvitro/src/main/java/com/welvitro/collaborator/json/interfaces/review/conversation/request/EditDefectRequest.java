/*
 * Carries a defect id with new comment text and custom fields; unlike the located defect requests
 * it extends no location class, so it has no review, path or version id.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.request.CustomField;
import java.util.List;

public class EditDefectRequest {
    private String comment;
    private List<CustomField> customFields;
    private Integer defectId;

    public String getComment() {
        return comment;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public Integer getDefectId() {
        return defectId;
    }
}
