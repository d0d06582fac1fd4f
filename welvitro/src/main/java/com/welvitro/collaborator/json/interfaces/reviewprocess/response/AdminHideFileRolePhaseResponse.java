/*
 * Holds two independent lists of strings, hideFilesAllowedPhase and hideFilesAllowedRole, which
 * are list forms of the single-string fields with the same names in AdminReviewProcessOptions.
 * Each list is stored and returned by reference.
 */
package com.welvitro.collaborator.json.interfaces.reviewprocess.response;

import java.util.List;

public class AdminHideFileRolePhaseResponse {
    private List<String> hideFilesAllowedPhase;
    private List<String> hideFilesAllowedRole;

    public List<String> getHideFilesAllowedPhase() {
        return hideFilesAllowedPhase;
    }

    public void setHideFilesAllowedPhase(List<String> hideFilesAllowedPhase) {
        this.hideFilesAllowedPhase = hideFilesAllowedPhase;
    }

    public List<String> getHideFilesAllowedRole() {
        return hideFilesAllowedRole;
    }

    public void setHideFilesAllowedRole(List<String> hideFilesAllowedRole) {
        this.hideFilesAllowedRole = hideFilesAllowedRole;
    }
}
