/*
 * A plain value for one changed region: compareTo orders only by the previous start and then the
 * current start, while equals and hashCode also compare the two line counts.
 */
package com.welvitro.diffs;

import java.io.Serializable;

/**
 * One difference between two versions of a list of lines: {@link #linesDeleted} lines of the
 * previous version starting at {@link #prevStartIdx} were replaced by {@link #linesInserted} lines
 * of the current version starting at {@link #currStartIdx}. Indexes are zero-based. A deletion
 * inserts nothing, and its {@link #currStartIdx} is the index of the line that follows the deleted
 * ones in the current version; an insertion likewise deletes nothing. Diffs sort in the order in
 * which they occur in the files. Serializable so that it can cross GWT-RPC.
 */
public class Diff implements Comparable<Diff>, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The start indexes are public and writable; the two counts are set only by the constructor
	 * and read through getters.
	 */
	public int prevStartIdx;
	public int currStartIdx;
	private int linesDeleted;
	private int linesInserted;

	/** For GWT-RPC. */
	protected Diff()
	{
	}

	public Diff(int prevStartIdx, int linesDeleted, int currStartIdx, int linesInserted)
	{
		this.prevStartIdx = prevStartIdx;
		this.linesDeleted = linesDeleted;
		this.currStartIdx = currStartIdx;
		this.linesInserted = linesInserted;
	}

	public int getLinesDeleted()
	{
		return linesDeleted;
	}

	public int getLinesInserted()
	{
		return linesInserted;
	}

	/** Lines were deleted and none inserted. */
	public boolean isDeletion()
	{
		// A diff with both counts zero is neither a deletion nor an insertion, and so is one with
		// both counts positive, which replaces lines.
		return linesInserted == 0 && linesDeleted > 0;
	}

	/** Lines were inserted and none deleted. */
	public boolean isInsertion()
	{
		return linesDeleted == 0 && linesInserted > 0;
	}

	@Override
	public int compareTo(Diff other)
	{
		// Only the start indexes take part, so (2,1,2,0) and (2,3,2,0) compare as 0 although
		// equals tells them apart. Comparing by branches rather than by subtraction cannot
		// overflow.
		if (prevStartIdx != other.prevStartIdx)
			return prevStartIdx < other.prevStartIdx ? -1 : 1;
		if (currStartIdx != other.currStartIdx)
			return currStartIdx < other.currStartIdx ? -1 : 1;
		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Diff))
			return false;
		Diff other = (Diff) obj;
		return prevStartIdx == other.prevStartIdx && currStartIdx == other.currStartIdx
				&& linesDeleted == other.linesDeleted && linesInserted == other.linesInserted;
	}

	@Override
	public int hashCode()
	{
		// Folds the same four fields as equals with the multiplier 31, so equal diffs always hash
		// alike.
		return ((prevStartIdx * 31 + linesDeleted) * 31 + currStartIdx) * 31 + linesInserted;
	}

	@Override
	public String toString()
	{
		// For example new Diff(4, 2, 5, 0) prints Diff[-2@4 +0@5].
		return "Diff[-" + linesDeleted + "@" + prevStartIdx + " +" + linesInserted + "@" + currStartIdx + "]";
	}
}
