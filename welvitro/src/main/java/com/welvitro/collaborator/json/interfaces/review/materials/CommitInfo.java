/*
 * Mutable bean for a commit's author, comment, date, host GUID, SCM id and local flag;
 * ChangelistDescriptor and ReviewChangelist each hold one.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Date;

public class CommitInfo {
    private String author;
    private String comment;
    private Date date;
    private String hostGuid;
    private String scmId;
    private Boolean local;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getHostGuid() {
        return hostGuid;
    }

    public void setHostGuid(String hostGuid) {
        this.hostGuid = hostGuid;
    }

    public String getScmId() {
        return scmId;
    }

    public void setScmId(String scmId) {
        this.scmId = scmId;
    }

    /**
     * Jackson treats is-prefixed methods as getters only when they return primitive boolean; this
     * one returns Boolean, so the annotation is what exposes it as the "local" property, which may
     * be null.
     */
    @JsonProperty("local")
    public Boolean isLocal() {
        return local;
    }

    public void setLocal(Boolean local) {
        this.local = local;
    }
}
