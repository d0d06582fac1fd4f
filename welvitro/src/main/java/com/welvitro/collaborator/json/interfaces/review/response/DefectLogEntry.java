/*
 * Mutable entry tying a DefectSummary to the file it was raised on: the file path, the current
 * file version id and Locator, and the original file version id and origin Locator.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.DefectSummary;
import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;

public class DefectLogEntry {
    private DefectSummary defectSummary;
    private String filePath;
    /**
     * Boxed, so null means no version id, which differs from zero.
     */
    private Integer fileVersionId;
    private Locator locator;
    /**
     * originLocator and originalFileVersionId form a second pair beside locator and fileVersionId.
     * Nothing keeps the two pairs consistent, so each setter call changes one side only.
     */
    private Locator originLocator;
    private Integer originalFileVersionId;

    public DefectSummary getDefectSummary() {
        return defectSummary;
    }

    public void setDefectSummary(DefectSummary defectSummary) {
        this.defectSummary = defectSummary;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Integer getFileVersionId() {
        return fileVersionId;
    }

    public void setFileVersionId(Integer fileVersionId) {
        this.fileVersionId = fileVersionId;
    }

    public Locator getLocator() {
        return locator;
    }

    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    public Locator getOriginLocator() {
        return originLocator;
    }

    public void setOriginLocator(Locator originLocator) {
        this.originLocator = originLocator;
    }

    public Integer getOriginalFileVersionId() {
        return originalFileVersionId;
    }

    public void setOriginalFileVersionId(Integer originalFileVersionId) {
        this.originalFileVersionId = originalFileVersionId;
    }
}
