/*
 * Templates are listed as two separate sets, enabled and disabled, and move between them through
 * enableTemplate and disableTemplate, which take only a HasId. Every change returns the resulting
 * AdminTemplate, and no delete is declared.
 */
package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.template.request.CreateAdminTemplateRequest;
import com.welvitro.collaborator.json.interfaces.template.request.EditAdminTemplateRequest;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplate;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplatesResponse;

/**
 * Administration of review templates.
 */
public interface AdminTemplateService {
    AdminTemplatesResponse getEnabledTemplates();

    AdminTemplatesResponse getDisabledTemplates();

    AdminTemplate createTemplate(CreateAdminTemplateRequest templateRequest);

    AdminTemplate editTemplate(EditAdminTemplateRequest templateRequest);

    AdminTemplate enableTemplate(HasId request);

    AdminTemplate disableTemplate(HasId request);
}
