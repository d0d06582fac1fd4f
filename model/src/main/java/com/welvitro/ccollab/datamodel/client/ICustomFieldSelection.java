/*
 * Describes a field with one value chosen from a list, with a default.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

/**
 * A custom field with one value chosen from a list.
 */
public interface ICustomFieldSelection extends ICustomField
{
	/**
	 * The value offered before the user chooses.
	 */
	String getDefaultValue();

	List<String> getItems();
}
