/*
 * Declares one callback that passes the target, the custom field that changed and its whole new
 * value as a set of strings.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import java.util.HashSet;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;

/**
 * Told when the value of a custom field of a target changes.
 */
public interface ICustomFieldListener
{
	void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue);
}
