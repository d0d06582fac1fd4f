/*
 * Describes one comparison row of the diff viewer: the texts shown in its columns, the two version
 * ids it compares, the change type, two flags and the display mode. An instance is built empty and
 * then filled in one call to initialize. equals and hashCode decide whether two rows describe the
 * same comparison.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;

/**
 * One way of comparing versions of a file that the diff viewer offers, filled in by
 * {@link #initialize}.
 */
public class DMFileChangeData implements IFileChangeData
{
	private static final long serialVersionUID = 1L;

	private List<String> columnValues;
	private int previousVersionId;
	private int currentVersionId;
	private ChangeType changeType;
	private boolean local;
	private boolean accepted;
	private DiffViewerDisplayMode diffViewerDisplayMode;

	/**
	 * Leaves every field at its default (null, 0 or false) until initialize is called.
	 */
	public DMFileChangeData()
	{
	}

	public void initialize(List<String> columnValues, int previousVersionId, int currentVersionId, ChangeType changeType,
			boolean local, boolean accepted, DiffViewerDisplayMode diffViewerDisplayMode)
	{
		this.columnValues = columnValues;
		this.previousVersionId = previousVersionId;
		this.currentVersionId = currentVersionId;
		this.changeType = changeType;
		this.local = local;
		this.accepted = accepted;
		this.diffViewerDisplayMode = diffViewerDisplayMode;
	}

	@Override
	public List<String> getColumnValues()
	{
		return columnValues;
	}

	@Override
	public int getPreviousVersionId()
	{
		return previousVersionId;
	}

	@Override
	public int getCurrentVersionId()
	{
		return currentVersionId;
	}

	@Override
	public ChangeType getChangeType()
	{
		return changeType;
	}

	@Override
	public boolean isLocal()
	{
		return local;
	}

	@Override
	public boolean isAccepted()
	{
		return accepted;
	}

	@Override
	public DiffViewerDisplayMode getDiffViewerDisplayMode()
	{
		return diffViewerDisplayMode;
	}

	/** Equal when all parts are equal. */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DMFileChangeData))
			return false;
		DMFileChangeData other = (DMFileChangeData) obj;
		// Enum constants are compared by identity, which is enough because each constant exists
		// only once. The column list is compared with List.equals, and two nulls count as equal.
		return previousVersionId == other.previousVersionId && currentVersionId == other.currentVersionId
				&& local == other.local && accepted == other.accepted && changeType == other.changeType
				&& diffViewerDisplayMode == other.diffViewerDisplayMode
				&& (columnValues == null ? other.columnValues == null : columnValues.equals(other.columnValues));
	}

	@Override
	public int hashCode()
	{
		// Uses only the two version ids, which equals also compares, so equal objects always hash
		// alike. Example: previous 3 and current 5 give 3 * 31 + 5 = 98.
		return previousVersionId * 31 + currentVersionId;
	}
}
