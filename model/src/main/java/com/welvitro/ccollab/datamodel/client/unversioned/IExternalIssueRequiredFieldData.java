package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;

/**
 * The value that the user entered for a field that an outside issue tracker requires.
 */
public interface IExternalIssueRequiredFieldData extends Serializable
{
}
