/*
 * Identifies one version control system by the id that uploadCheckedInChangelists takes, with a
 * title to show and a token for its kind.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;

/**
 * A version control system configured on the server, from which users can upload changes.
 */
public interface IScmConfig extends Serializable
{
	int getScmConfigId();

	String getTitle();

	/** The kind of system, such as "git" or "subversion". */
	String getScmToken();
}
