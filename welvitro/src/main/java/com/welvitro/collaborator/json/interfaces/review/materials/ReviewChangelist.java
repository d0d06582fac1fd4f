/*
 * Mutable bean for one changelist as listed in a ReviewVersionsResponse: its id, commit details,
 * SCM token and its file versions.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

import java.util.ArrayList;
import java.util.List;

public class ReviewChangelist {
    /**
     * Starts as an empty list, so getVersions never returns null unless setVersions is given null.
     * The getter returns the live field, so adding to the returned list changes this object.
     */
    private List<ReviewVersion> versions = new ArrayList<>();
    private CommitInfo commitInfo;
    private Integer id;
    private ScmToken scmToken;

    public List<ReviewVersion> getVersions() {
        return versions;
    }

    public void setVersions(List<ReviewVersion> versions) {
        this.versions = versions;
    }

    public CommitInfo getCommitInfo() {
        return commitInfo;
    }

    public void setCommitInfo(CommitInfo commitInfo) {
        this.commitInfo = commitInfo;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ScmToken getScmToken() {
        return scmToken;
    }

    public void setScmToken(ScmToken scmToken) {
        this.scmToken = scmToken;
    }
}
