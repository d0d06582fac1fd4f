/*
 * Describes one set of source-control materials as a mutable bean: an id, display name and token,
 * a list of summary changelists, a consolidatedChangelist object, and a separate
 * consolidatedChangelistIds list of Integer ids. The fields are independent. No method keeps the
 * consolidated object and the id list in step, so code that fills one and reads the other must set
 * both itself.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

public class ScmMaterials {
    private ReviewSummaryChangelist consolidatedChangelist;
    private List<Integer> consolidatedChangelistIds;
    /**
     * Kept as a free-form String; no enum or check restricts its value here.
     */
    private String defaultConsolidationMethod;
    private String displayName;
    private Integer id;
    private List<ReviewSummaryChangelist> reviewSummaryChangelists;
    private String token;

    public ReviewSummaryChangelist getConsolidatedChangelist() {
        return consolidatedChangelist;
    }

    public void setConsolidatedChangelist(ReviewSummaryChangelist consolidatedChangelist) {
        this.consolidatedChangelist = consolidatedChangelist;
    }

    /**
     * Returns the stored id list itself, so changes made through it show up in this object.
     */
    public List<Integer> getConsolidatedChangelistIds() {
        return consolidatedChangelistIds;
    }

    public void setConsolidatedChangelistIds(List<Integer> consolidatedChangelistIds) {
        this.consolidatedChangelistIds = consolidatedChangelistIds;
    }

    public String getDefaultConsolidationMethod() {
        return defaultConsolidationMethod;
    }

    public void setDefaultConsolidationMethod(String defaultConsolidationMethod) {
        this.defaultConsolidationMethod = defaultConsolidationMethod;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<ReviewSummaryChangelist> getReviewSummaryChangelists() {
        return reviewSummaryChangelists;
    }

    public void setReviewSummaryChangelists(List<ReviewSummaryChangelist> reviewSummaryChangelists) {
        this.reviewSummaryChangelists = reviewSummaryChangelists;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
