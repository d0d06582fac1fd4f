/*
 * A response bean for one automatic link: its id, title, tooltip, regular expression, URL format
 * and case sensitivity, with a getter and setter for each.
 */
package com.welvitro.collaborator.json.interfaces.automaticlink.response;

public class AdminAutomaticLink {
    /**
     * A Boolean rather than boolean, so it is null until set, and a caller that unboxes it must
     * handle that.
     */
    private Boolean caseSensitive;
    private Integer id;
    private String regex;
    private String title;
    private String tooltip;
    private String urlFormat;

    public Boolean getCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(Boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getUrlFormat() {
        return urlFormat;
    }

    public void setUrlFormat(String urlFormat) {
        this.urlFormat = urlFormat;
    }
}
