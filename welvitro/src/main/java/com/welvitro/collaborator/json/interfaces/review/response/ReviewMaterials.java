/*
 * Wraps a single list of ScmMaterials, the same element type ReviewSummary keeps in its
 * scmMaterials field. The list is null until set and is stored by reference.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

public class ReviewMaterials {
    private List<ScmMaterials> scmMaterials;

    public List<ScmMaterials> getScmMaterials() {
        return scmMaterials;
    }

    public void setScmMaterials(List<ScmMaterials> scmMaterials) {
        this.scmMaterials = scmMaterials;
    }
}
