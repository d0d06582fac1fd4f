/*
 * Adds a custom field list to CellCommentRequest, so one defect request carries the full cell
 * location, comment and fields.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.request.CustomField;
import java.util.List;

public class CellDefectRequest extends CellCommentRequest {
    private List<CustomField> customFields;

    public List<CustomField> getCustomFields() {
        return customFields;
    }
}
