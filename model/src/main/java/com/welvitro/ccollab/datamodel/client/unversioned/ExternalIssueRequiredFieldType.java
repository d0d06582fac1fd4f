/*
 * Names the kinds of required field an outside issue tracker may ask for, each getting its own
 * kind of input.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

/**
 * The kinds of fields that an outside issue tracker may require when a defect is sent to it; each
 * kind gets its own input in the dialog.
 */
public enum ExternalIssueRequiredFieldType
{
	TEXT_FIELD,
	TEXT_AREA,
	USER_PICKER,
	STRING_ARRAY,
	OBJECT_ARRAY,
	URL,
	NUMBER,
	DATE,
	DATE_TIME,
	SINGLE_OPTION,
	MULTI_OPTION,
	PRIORITY,
	CHECKBOX,
	RADIOBUTTON
}
