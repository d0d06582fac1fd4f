/*
 * Describes a one-line text field with a default value and a length limit.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * A custom field with one line of text.
 */
public interface ICustomFieldString extends ICustomField
{
	/**
	 * The text offered before the user types.
	 */
	String getDefaultValue();

	int getMaximumLength();
}
