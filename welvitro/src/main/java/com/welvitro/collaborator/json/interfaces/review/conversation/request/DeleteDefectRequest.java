/*
 * Names the defect to delete by id; no setter exists, so only reflective population fills it.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

public class DeleteDefectRequest {
    private Integer defectId;

    public Integer getDefectId() {
        return defectId;
    }
}
