/*
 * Role templates can be listed, read one at a time through AdminRoleTemplateRequest, created and
 * edited; the last three return an AdminRoleTemplate. getCodeDescriptions takes no argument.
 */
package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.roletemplate.request.AdminRoleTemplateRequest;
import com.welvitro.collaborator.json.interfaces.roletemplate.request.CreateAdminRoleTemplateRequest;
import com.welvitro.collaborator.json.interfaces.roletemplate.request.EditAdminRoleTemplateRequest;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.AdminRoleTemplate;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.AdminRoleTemplatesResponse;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.CodeDescriptionResponse;

/**
 * Administration of role templates.
 */
public interface AdminRoleTemplateService {
    AdminRoleTemplatesResponse getRoleTemplates();

    AdminRoleTemplate getRoleTemplate(AdminRoleTemplateRequest request);

    CodeDescriptionResponse getCodeDescriptions();

    AdminRoleTemplate createRoleTemplate(CreateAdminRoleTemplateRequest request);

    /**
     * No delete is declared for role templates.
     */
    AdminRoleTemplate editRoleTemplate(EditAdminRoleTemplateRequest request);
}
