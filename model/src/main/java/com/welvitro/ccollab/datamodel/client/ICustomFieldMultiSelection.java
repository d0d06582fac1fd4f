/*
 * Describes a field with several values from a list, which remembers values that are no longer in
 * the list.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;
import java.util.Set;

/**
 * A custom field with any number of values chosen from a list.
 */
public interface ICustomFieldMultiSelection extends ICustomField
{
	/**
	 * The values the user can choose from.
	 */
	List<String> getItems();

	/** The values of the target that are no longer in the list. */
	Set<String> getInvalidItems();

	/** Forgets the invalid values found so far. */
	void resetItems();
}
