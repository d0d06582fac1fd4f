/*
 * Describes a field an outside tracker requires: its id and name, its kind, and the values it
 * allows, with lookup from a value's text to its id.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.unversioned.ExternalIssueRequiredFieldType;

/**
 * A field that an outside issue tracker requires for an issue type.
 */
public interface IExternalIssueFieldInfo extends Serializable
{
	String getId();

	String getName();

	/**
	 * The kind of input the field takes.
	 */
	ExternalIssueRequiredFieldType getRequiredFieldType();

	List<? extends IExternalIssueFieldAllowedValueInfo> getAllowedValues();

	/** The id of the allowed value with the given text, or null. */
	String getAllowedValueIdByValue(String value);
}
