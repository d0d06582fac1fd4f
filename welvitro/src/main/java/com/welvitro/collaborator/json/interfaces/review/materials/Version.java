/*
 * Mutable bean for one file version as held in a ReviewFile's versions and upstreamVersions lists:
 * author, date, change and file type, id, paths, MD5, name, page count, SCM version name, source,
 * title and version type. Every field is a wrapper or a String, so any of them may be null when
 * not supplied. No setter checks its input.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public class Version {
    private String author;
    /**
     * Free text, unlike the enum-typed source, so any string is accepted here.
     */
    private String changeType;
    private String comment;
    /**
     * The date is plain text, not a Date as in CommitInfo, so its format is whatever the producer
     * wrote and no parsing happens here.
     */
    private String date;
    private String fileType;
    private Integer id;
    private String localPath;
    private String md5;
    private String name;
    /**
     * An Integer, so null means no page count was given, which differs from zero.
     */
    private Integer numPages;
    private String path;
    private String scmVersionName;
    /**
     * Typed as the Source enum, so only its five constants or null can be stored here.
     */
    private Source source;
    private String title;
    private String versionType;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getNumPages() {
        return numPages;
    }

    public void setNumPages(Integer numPages) {
        this.numPages = numPages;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersionType() {
        return versionType;
    }

    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }
}
