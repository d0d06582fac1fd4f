/*
 * Mutable bean for one file version inside a ReviewChangelist: its id, action, local and SCM
 * paths, MD5, SCM version name and source, plus the version it was based on.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public class ReviewVersion {
    /**
     * Points to another ReviewVersion, so versions form a chain back to their base. The chain must
     * end in null, because a loop would make any recursive walk over it, such as serialization,
     * never finish.
     */
    private ReviewVersion baseVersion;
    private Action action;
    private Integer id;
    private String localPath;
    /**
     * Held as plain text; nothing here computes it or checks it against file content.
     */
    private String md5;
    private String scmPath;
    private String scmVersionName;
    private Source source;

    public ReviewVersion getBaseVersion() {
        return baseVersion;
    }

    public void setBaseVersion(ReviewVersion baseVersion) {
        this.baseVersion = baseVersion;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getScmPath() {
        return scmPath;
    }

    public void setScmPath(String scmPath) {
        this.scmPath = scmPath;
    }

    public String getScmVersionName() {
        return scmVersionName;
    }

    public void setScmVersionName(String scmVersionName) {
        this.scmVersionName = scmVersionName;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }
}
