/*
 * Reports a content cache cleanup: how many entries were visited and deleted, plus failure
 * messages.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin.response;

import java.util.List;

public class ContentCacheCleanupUnusedResponse {
    private List<String> failures;
    /**
     * Set separately from numVisited; nothing here ties the two counts together.
     */
    private Integer numDeleted;
    private Integer numVisited;

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes show in this
     * response.
     */
    public List<String> getFailures() {
        return failures;
    }

    public void setFailures(List<String> failures) {
        this.failures = failures;
    }

    public Integer getNumDeleted() {
        return numDeleted;
    }

    public void setNumDeleted(Integer numDeleted) {
        this.numDeleted = numDeleted;
    }

    public Integer getNumVisited() {
        return numVisited;
    }

    public void setNumVisited(Integer numVisited) {
        this.numVisited = numVisited;
    }
}
