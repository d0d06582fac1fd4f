/*
 * String settings with only the common default value and length limits, no validator text.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public class AdminCustomFieldConfigStringBig extends AdminCustomFieldConfigStringCommon {
}
