/*
 * Statistics event for materials added to a review, covering one group of files: the client name,
 * the SCM token, the file extension and how many files share them. Each getter's annotation gives
 * its value a property name, and the setters fill the values in after construction.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.statistic.StatisticCollectionSystemEventProperty;

public class AddMaterialsEvent
        extends CollaboratorEvent {

    private static final String EVENT_NAME = "Materials Added";

    /**
     * The three string fields start as empty strings rather than null, so an event whose setters
     * are never called still reports "" for them; fileCount starts at 0.
     */
    private String collaboratorClientToken = "";
    private String scmToken = "";
    private String fileFormat = "";
    private int fileCount;

    @Override
    public String getName() {
        return EVENT_NAME;
    }

    @StatisticCollectionSystemEventProperty(name = "Collaborator Client")
    public String getCollaboratorClientToken() {
        return collaboratorClientToken;
    }

    public void setCollaboratorClientToken(String collaboratorClientToken) {
        this.collaboratorClientToken = collaboratorClientToken;
    }

    @StatisticCollectionSystemEventProperty(name = "SCM")
    public String getScmToken() {
        return scmToken;
    }

    public void setScmToken(String scmToken) {
        this.scmToken = scmToken;
    }

    @StatisticCollectionSystemEventProperty(name = "File Format")
    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    @StatisticCollectionSystemEventProperty(name = "Count")
    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }
}
