/*
 * Describes a multi-line text field with a default value.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * A custom field with several lines of text.
 */
public interface ICustomFieldStringBig extends ICustomField
{
	/**
	 * The text offered before the user types.
	 */
	String getDefaultValue();
}
