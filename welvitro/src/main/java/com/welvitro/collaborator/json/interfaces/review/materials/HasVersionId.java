/*
 * Mutable single-field holder for a version id, null until set.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public class HasVersionId {
    private Integer versionId;

    public Integer getVersionId() {
        return versionId;
    }

    public void setVersionId(Integer versionId) {
        this.versionId = versionId;
    }
}
