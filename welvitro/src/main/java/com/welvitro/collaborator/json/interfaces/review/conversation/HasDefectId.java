/*
 * Holds one nullable defect id with a getter and setter and nothing else.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public class HasDefectId {
    private Integer defectId;

    public Integer getDefectId() {
        return defectId;
    }

    public void setDefectId(Integer defectId) {
        this.defectId = defectId;
    }
}
