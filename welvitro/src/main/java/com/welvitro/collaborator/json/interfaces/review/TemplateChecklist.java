/*
 * Carries a checklist's enabled flag, id and title as nullable boxed and string fields with plain
 * getters and setters.
 */
package com.welvitro.collaborator.json.interfaces.review;

public class TemplateChecklist {
    private Boolean enabled;
    private Integer id;
    private String title;

    /**
     * Boxed Boolean, so it reads null until set rather than false.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
