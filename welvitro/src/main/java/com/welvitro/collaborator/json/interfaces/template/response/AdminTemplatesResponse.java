/*
 * Wraps a list of templates as one response object; the getter returns the stored list itself.
 */
package com.welvitro.collaborator.json.interfaces.template.response;

import java.util.List;

public class AdminTemplatesResponse {
    private List<AdminTemplate> templates;

    public List<AdminTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<AdminTemplate> templates) {
        this.templates = templates;
    }
}
