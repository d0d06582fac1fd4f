/*
 * Describes one comparison the diff viewer offers, such as a commit: its mode, the pair of version
 * ids, the kind of change and the values for the commit list.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;
import java.util.List;

/**
 * One way of comparing versions of a file that the diff viewer offers, such as one commit.
 */
public interface IFileChangeData extends Serializable
{
	DiffViewerDisplayMode getDiffViewerDisplayMode();

	/**
	 * The id of the older version, compared with getCurrentVersionId.
	 */
	int getPreviousVersionId();

	int getCurrentVersionId();

	ChangeType getChangeType();

	boolean isLocal();

	/**
	 * Whether this change has been accepted.
	 */
	boolean isAccepted();

	/** The values for the columns of the commit list. */
	List<String> getColumnValues();
}
