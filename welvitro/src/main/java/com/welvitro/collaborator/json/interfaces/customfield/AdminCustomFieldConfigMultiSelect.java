/*
 * Select settings exactly as in the common select base: ordering option and possible values, no
 * default.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public class AdminCustomFieldConfigMultiSelect extends AdminCustomFieldConfigSelectCommon {
}
