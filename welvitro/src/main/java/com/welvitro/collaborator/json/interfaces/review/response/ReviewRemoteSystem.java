/*
 * Holds one remote system's id, title and type, and ReviewRemoteSystemItem points to one of these.
 * The boxed id is null until set, so unboxing it can throw NullPointerException.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.remotesystem.ReviewRemoteSystemType;

public class ReviewRemoteSystem {
    private Integer id;
    private String title;
    private ReviewRemoteSystemType type;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ReviewRemoteSystemType getType() {
        return type;
    }

    public void setType(ReviewRemoteSystemType type) {
        this.type = type;
    }
}
