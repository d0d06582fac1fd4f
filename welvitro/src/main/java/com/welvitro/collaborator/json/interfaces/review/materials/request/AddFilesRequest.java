/*
 * Read-only request to add one or more changelists to a review, with postCommit and skipIfExists
 * flags and a request-level zipName. It has getters only, so a reflective mapper fills it. The
 * Boolean flags may be null, and a caller that unboxes them must handle null first.
 */
package com.welvitro.collaborator.json.interfaces.review.materials.request;

import com.welvitro.collaborator.json.interfaces.review.materials.ChangelistDescriptor;
import java.util.List;

public class AddFilesRequest {
    private List<ChangelistDescriptor> changelists;
    private Boolean postCommit;
    private Integer reviewId;
    private Boolean skipIfExists;
    private String zipName;

    public List<ChangelistDescriptor> getChangelists() {
        return changelists;
    }

    public Boolean getPostCommit() {
        return postCommit;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public Boolean getSkipIfExists() {
        return skipIfExists;
    }

    public String getZipName() {
        return zipName;
    }
}
