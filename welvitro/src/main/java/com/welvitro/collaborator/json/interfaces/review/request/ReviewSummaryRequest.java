/*
 * Read-only request carrying the same client fields as ReviewFileRequest, minus versionId, plus
 * consolidation methods.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.materials.ConsolidationMethod;
import java.util.Map;

public class ReviewSummaryRequest {
    private Boolean active;
    private Integer clientBuild;
    private String clientGuid;
    /**
     * Maps a string key to a ConsolidationMethod. The map may be null or may omit keys, so a
     * reader has to decide what a missing entry means.
     */
    private Map<String, ConsolidationMethod> consolidationMethods;
    private Integer reviewId;
    private String updateToken;

    public Boolean getActive() {
        return active;
    }

    public Integer getClientBuild() {
        return clientBuild;
    }

    public String getClientGuid() {
        return clientGuid;
    }

    public Map<String, ConsolidationMethod> getConsolidationMethods() {
        return consolidationMethods;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public String getUpdateToken() {
        return updateToken;
    }
}
