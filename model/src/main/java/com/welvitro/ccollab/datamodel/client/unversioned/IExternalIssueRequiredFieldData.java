/*
 * Carries one answer to a field that an outside tracker requires; getFieldType tells the reader
 * which class getValue holds, so the two must agree before any cast.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;
import java.util.Date;

/**
 * The value that the user entered for a field that an outside issue tracker requires.
 */
public interface IExternalIssueRequiredFieldData extends Serializable
{
	/** The id of the field in the tracker. */
	String getFieldId();

	ExternalIssueRequiredFieldType getFieldType();

	/** The value: a String, a list of Strings, a Double or a Date, by the field's type. */
	Object getValue();
}
