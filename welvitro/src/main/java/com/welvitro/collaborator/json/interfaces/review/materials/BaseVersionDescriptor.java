/*
 * Describes one version with its action, changelist commit id, commit info, local and SCM paths,
 * SCM version name, MD5 string, source and version id.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

/**
 * Only getters exist, so instances built in plain Java keep every field null; values must be set
 * reflectively.
 */
public class BaseVersionDescriptor {
    private Action action;
    private Integer changelistCommitId;
    private CommitInfo commitInfo;
    private String localPath;
    /**
     * Held as the string it arrives as; nothing here computes or verifies a digest.
     */
    private String md5;
    private String scmPath;
    private String scmVersionName;
    private Source source;
    private Integer versionId;

    public Action getAction() {
        return action;
    }

    public Integer getChangelistCommitId() {
        return changelistCommitId;
    }

    public CommitInfo getCommitInfo() {
        return commitInfo;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getMd5() {
        return md5;
    }

    public String getScmPath() {
        return scmPath;
    }

    public String getScmVersionName() {
        return scmVersionName;
    }

    public Source getSource() {
        return source;
    }

    public Integer getVersionId() {
        return versionId;
    }
}
