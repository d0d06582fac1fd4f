/*
 * Groups a changelist's authors, its ReviewSummaryChange entries and its ReviewSummaryFile entries
 * together with an id, name, description, date and scmId. All lists start null and are stored by
 * reference, so code iterating them must check for null first.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

public class ReviewSummaryChangelist {
    /**
     * authors is a list of plain strings, independent of the author field on each
     * ReviewSummaryChange. Nothing here derives one from the other or removes duplicates.
     */
    private List<String> authors;
    private List<ReviewSummaryChange> changes;
    /**
     * changlistId is an Integer while scmId is a String, so the two identifiers cannot be compared
     * directly, and either may be null.
     */
    private Integer changlistId;
    private String date;
    private String description;
    private String name;
    private List<ReviewSummaryFile> reviewSummaryFiles;
    private String scmId;

    public List<String> getAuthors() {
        return authors;
    }

    public void setAuthors(List<String> authors) {
        this.authors = authors;
    }

    public List<ReviewSummaryChange> getChanges() {
        return changes;
    }

    public void setChanges(List<ReviewSummaryChange> changes) {
        this.changes = changes;
    }

    public Integer getChanglistId() {
        return changlistId;
    }

    public void setChanglistId(Integer changlistId) {
        this.changlistId = changlistId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ReviewSummaryFile> getReviewSummaryFiles() {
        return reviewSummaryFiles;
    }

    public void setReviewSummaryFiles(List<ReviewSummaryFile> reviewSummaryFiles) {
        this.reviewSummaryFiles = reviewSummaryFiles;
    }

    public String getScmId() {
        return scmId;
    }

    public void setScmId(String scmId) {
        this.scmId = scmId;
    }
}
