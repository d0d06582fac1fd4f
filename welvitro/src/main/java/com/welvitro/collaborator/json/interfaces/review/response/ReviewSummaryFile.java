/*
 * Describes one file in a review summary: its path and local path, source, change type, status
 * text, annotation, latest version id, line counts, rework count and a list of ConversationSummary
 * entries. Values are stored exactly as set, and none is computed from another.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.ConversationSummary;
import java.util.List;

public class ReviewSummaryFile {
    private String annotation;
    private String changeType;
    /**
     * The conversation list is null until set and is shared by reference with the caller, so
     * adding through the getter changes this object.
     */
    private List<ConversationSummary> conversationSummarys;
    private String fileSource;
    private Integer latestVersionId;
    /**
     * linesAdded, linesDeleted and linesModified are independent boxed Integers, and no total is
     * kept. A caller summing them must handle null: with linesAdded 5 and linesDeleted unset, 5 +
     * getLinesDeleted() throws NullPointerException.
     */
    private Integer linesAdded;
    private Integer linesDeleted;
    private Integer linesModified;
    private String localFilePath;
    /**
     * numReworks and latestVersionId have no range check, so zero or negative values are stored as
     * given.
     */
    private Integer numReworks;
    /**
     * path and localFilePath are separate strings. Nothing here resolves one into the other or
     * checks that the local file exists.
     */
    private String path;
    private String statusText;

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public List<ConversationSummary> getConversationSummarys() {
        return conversationSummarys;
    }

    public void setConversationSummarys(List<ConversationSummary> conversationSummarys) {
        this.conversationSummarys = conversationSummarys;
    }

    public String getFileSource() {
        return fileSource;
    }

    public void setFileSource(String fileSource) {
        this.fileSource = fileSource;
    }

    public Integer getLatestVersionId() {
        return latestVersionId;
    }

    public void setLatestVersionId(Integer latestVersionId) {
        this.latestVersionId = latestVersionId;
    }

    public Integer getLinesAdded() {
        return linesAdded;
    }

    public void setLinesAdded(Integer linesAdded) {
        this.linesAdded = linesAdded;
    }

    public Integer getLinesDeleted() {
        return linesDeleted;
    }

    public void setLinesDeleted(Integer linesDeleted) {
        this.linesDeleted = linesDeleted;
    }

    public Integer getLinesModified() {
        return linesModified;
    }

    public void setLinesModified(Integer linesModified) {
        this.linesModified = linesModified;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public Integer getNumReworks() {
        return numReworks;
    }

    public void setNumReworks(Integer numReworks) {
        this.numReworks = numReworks;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
