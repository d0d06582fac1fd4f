/*
 * Names the kinds of custom fields, one for each of the five visit overloads of ICustomField's
 * visitor.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The kinds of custom fields.
 */
public enum CustomFieldType
{
	STRING,
	STRINGBIG,
	SELECTION,
	MULTI_SELECTION,
	TREE_SELECTION
}
