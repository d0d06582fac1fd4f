/*
 * Read-only description of one changelist: its id, log lines, commit details, SCM connection
 * parameters and token, the version it created, its versions and a zipName. It has getters only,
 * so its fields can be filled only by reflection, such as a JSON mapper. Each field stays null
 * when it is absent from the input.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

import java.util.List;

public class ChangelistDescriptor {
    private Integer changelistId;
    private List<String> changelistLog;
    private CommitInfo commitInfo;
    private List<String> scmConnectionParameters;
    private ScmToken scmToken;
    private BaseVersionDescriptor versionCreated;
    private List<VersionDescriptor> versions;
    private String zipName;

    public Integer getChangelistId() {
        return changelistId;
    }

    public List<String> getChangelistLog() {
        return changelistLog;
    }

    public CommitInfo getCommitInfo() {
        return commitInfo;
    }

    public List<String> getScmConnectionParameters() {
        return scmConnectionParameters;
    }

    public ScmToken getScmToken() {
        return scmToken;
    }

    public BaseVersionDescriptor getVersionCreated() {
        return versionCreated;
    }

    public List<VersionDescriptor> getVersions() {
        return versions;
    }

    public String getZipName() {
        return zipName;
    }
}
