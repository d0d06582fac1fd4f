/*
 * Adds a path and version id to ReviewLocation; cell, coordinate, label and line locations all
 * extend it.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public class VersionLocation extends ReviewLocation {
    private String path;
    private Integer versionId;

    public String getPath() {
        return path;
    }

    public Integer getVersionId() {
        return versionId;
    }
}
