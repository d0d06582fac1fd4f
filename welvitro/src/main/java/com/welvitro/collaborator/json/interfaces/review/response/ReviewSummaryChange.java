/*
 * Holds one change entry with author, comment, date, hash, id, status and a visibility flag.
 * ReviewSummaryChangelist keeps a list of these.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.Date;

public class ReviewSummaryChange {
    private String author;
    private String comment;
    /**
     * date is a java.util.Date kept by reference, while the owning changelist stores its date as a
     * string. visible is a boxed Boolean that is null until set, so unboxing it can throw
     * NullPointerException.
     */
    private Date date;
    private String hash;
    private String id;
    private String status;
    private Boolean visible;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
