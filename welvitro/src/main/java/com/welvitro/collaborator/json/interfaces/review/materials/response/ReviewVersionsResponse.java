/*
 * Mutable response listing changelists, each a ReviewChangelist carrying its versions.
 */
package com.welvitro.collaborator.json.interfaces.review.materials.response;

import com.welvitro.collaborator.json.interfaces.review.materials.ReviewChangelist;
import java.util.ArrayList;
import java.util.List;

public class ReviewVersionsResponse {
    /**
     * Begins as an empty list, so callers can add to it directly and it is never null unless
     * replaced.
     */
    private List<ReviewChangelist> changelists = new ArrayList<>();

    public List<ReviewChangelist> getChangelists() {
        return changelists;
    }

    public void setChangelists(List<ReviewChangelist> changelists) {
        this.changelists = changelists;
    }
}
