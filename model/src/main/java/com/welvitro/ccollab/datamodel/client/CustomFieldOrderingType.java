/*
 * Names the sort orders for selection field values and reads them back from text, leniently about
 * case, spaces and missing values but strictly about unknown names.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * How the values of a selection custom field are sorted when it is shown. {@link #toString()} is
 * the value the administration JSON API sends, and {@link #fromStringValue(String)} reads it back.
 */
public enum CustomFieldOrderingType
{
	/** In the order the values are defined in the field. */
	NONE,
	/** Alphabetically, A to Z. */
	ASCENDING,
	/** Alphabetically, Z to A. */
	DESCENDING;

	/**
	 * The ordering named by the value (in any case); no value (null or blank) is {@link #NONE}, an
	 * unknown one an {@link IllegalArgumentException}.
	 */
	public static CustomFieldOrderingType fromStringValue(String value)
	{
		// Blank covers spaces only, so "   " gives NONE.
		if (value == null || value.trim().length() == 0)
			return NONE;
		for (CustomFieldOrderingType type : values())
			if (type.name().equalsIgnoreCase(value.trim()))
				return type;
		throw new IllegalArgumentException("Unknown custom field ordering: " + value);
	}
}
