package com.welvitro.collaborator.json.interfaces.roletemplate.request;

import com.welvitro.collaborator.json.interfaces.roletemplate.response.AdminRoleTemplate;

/**
 * The edit of a role template: its id, new name and the four role configurations, as a role template
 * is written.
 */
public class EditAdminRoleTemplateRequest extends AdminRoleTemplate {
}
