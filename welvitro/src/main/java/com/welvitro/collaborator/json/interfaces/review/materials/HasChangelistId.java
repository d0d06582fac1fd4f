/*
 * Mutable single-field holder for a changelist id, which stays null until it is set.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public class HasChangelistId {
    private Integer changelistId;

    public Integer getChangelistId() {
        return changelistId;
    }

    public void setChangelistId(Integer changelistId) {
        this.changelistId = changelistId;
    }
}
