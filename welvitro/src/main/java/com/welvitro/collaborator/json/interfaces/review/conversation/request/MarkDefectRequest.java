/*
 * Names a defect, the mark to apply to it and an external name, each readable only through
 * getters.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

public class MarkDefectRequest {
    public enum DefectMarkType { FIXED, OPEN, EXTERNAL, NOT_EXTERNAL }

    private Integer defectId;
    private DefectMarkType defectMarkType;
    /**
     * Kept alongside the mark type; nothing here requires it for EXTERNAL or clears it for other
     * marks.
     */
    private String externalName;

    public Integer getDefectId() {
        return defectId;
    }

    public DefectMarkType getDefectMarkType() {
        return defectMarkType;
    }

    public String getExternalName() {
        return externalName;
    }
}
