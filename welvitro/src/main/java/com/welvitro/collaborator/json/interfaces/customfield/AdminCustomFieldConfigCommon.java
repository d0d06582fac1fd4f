/*
 * Empty base of the typed custom-field config classes; it adds no fields.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public class AdminCustomFieldConfigCommon {
}
