/*
 * Gives a position inside reviewed content through several optional means at once: a label, a line
 * number, a link string, a page with pin number, and x and y coordinates, plus a type string. All
 * are independent nullable fields with no rule tying type to which of them is filled, so readers
 * must null-check each one they use.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public class Locator {
    private String label;
    private Integer lineNumber;
    private String locatorLink;
    private Integer page;
    private Integer pinNumber;
    private String type;
    /**
     * x and y are boxed Integers paired with page; nothing enforces that both are set together.
     */
    private Integer x;
    private Integer y;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getLocatorLink() {
        return locatorLink;
    }

    public void setLocatorLink(String locatorLink) {
        this.locatorLink = locatorLink;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getPinNumber() {
        return pinNumber;
    }

    public void setPinNumber(Integer pinNumber) {
        this.pinNumber = pinNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getX() {
        return x;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public Integer getY() {
        return y;
    }

    public void setY(Integer y) {
        this.y = y;
    }
}
