/*
 * Records one defect on a file: its id, state and text, the version it was raised on by id and
 * content MD5, and a Locator for where in that version it sits. Each field has a plain getter and
 * setter.
 */
package com.welvitro.collaborator.json.interfaces.user;

import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;

public class ClientFileDefect {
    private Integer defectId;
    private Locator originLocator;
    /**
     * Kept as a String; nothing here computes it or checks it against the version's content.
     */
    private String originVersionContentMD5;
    private Integer originVersionId;
    /**
     * State is free text, not an enum, so any string passes.
     */
    private String state;
    private String text;

    public Integer getDefectId() {
        return defectId;
    }

    public void setDefectId(Integer defectId) {
        this.defectId = defectId;
    }

    public Locator getOriginLocator() {
        return originLocator;
    }

    public void setOriginLocator(Locator originLocator) {
        this.originLocator = originLocator;
    }

    public String getOriginVersionContentMD5() {
        return originVersionContentMD5;
    }

    public void setOriginVersionContentMD5(String originVersionContentMD5) {
        this.originVersionContentMD5 = originVersionContentMD5;
    }

    public Integer getOriginVersionId() {
        return originVersionId;
    }

    public void setOriginVersionId(Integer originVersionId) {
        this.originVersionId = originVersionId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
