/*
 * Describes one value that a field of an outside issue tracker allows.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * A value that a field of an outside issue tracker allows.
 */
public interface IExternalIssueFieldAllowedValueInfo extends Serializable
{
	String getValue();
}
