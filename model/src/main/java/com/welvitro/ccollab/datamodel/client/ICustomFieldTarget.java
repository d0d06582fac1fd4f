/*
 * Describes anything that has custom field values, with listeners for each field's value kept
 * separately.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.HashSet;

import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

/**
 * Something that has values for custom fields, such as a review, a participant or a defect.
 */
public interface ICustomFieldTarget
{
	/** The value of the field (a set of strings, empty when there is none). */
	HashSet<String> getCustomFieldValue(ICustomField customField);

	/**
	 * The listener hears only about the given field; a listener for another field is not called.
	 */
	void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener);

	void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener);
}
