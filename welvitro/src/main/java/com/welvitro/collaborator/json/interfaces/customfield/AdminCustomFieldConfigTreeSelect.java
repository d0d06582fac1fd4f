/*
 * Select settings from the common select base only, like the multi-select variant.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public class AdminCustomFieldConfigTreeSelect extends AdminCustomFieldConfigSelectCommon {
}
