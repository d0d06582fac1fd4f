/*
 * Pairs a version id with a Locator, giving the position one conversation has in that version;
 * Conversation holds a list of these.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public class LocatorByVersion {
    private Locator locator;
    private Integer versionId;

    public Locator getLocator() {
        return locator;
    }

    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    public Integer getVersionId() {
        return versionId;
    }

    public void setVersionId(Integer versionId) {
        this.versionId = versionId;
    }
}
