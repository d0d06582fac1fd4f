/*
 * Describes one file version: its path, SCM version string, content, whether it is deleted, and a
 * link to the version before it.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public class VersionResponse {
    private Boolean deleted;
    /**
     * An array of boxed Byte, so each element is an object reference rather than a primitive byte.
     */
    private Byte[] fileContent;
    private String filePath;
    /**
     * Same type as this class, so versions can chain backward, each pointing to the one before;
     * walking the chain stops at the first null.
     */
    private VersionResponse previousVersion;
    private String scmVersion;

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(Byte[] fileContent) {
        this.fileContent = fileContent;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public VersionResponse getPreviousVersion() {
        return previousVersion;
    }

    public void setPreviousVersion(VersionResponse previousVersion) {
        this.previousVersion = previousVersion;
    }

    public String getScmVersion() {
        return scmVersion;
    }

    public void setScmVersion(String scmVersion) {
        this.scmVersion = scmVersion;
    }
}
