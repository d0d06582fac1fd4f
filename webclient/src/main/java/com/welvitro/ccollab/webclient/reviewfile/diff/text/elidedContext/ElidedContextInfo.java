/*
 * Holds the starting position and size of one gap, fixed once constructed. The presenter copies
 * these three values into its own fields and changes them there.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext;

/**
 * Where a gap of a text diff is: the last shown line above it on the after side and on the before
 * side, and how many lines it leaves out.
 */
public class ElidedContextInfo
{
	public final int aboveAfterLine;
	public final int aboveBeforeLine;
	public final int numLines;

	public ElidedContextInfo(int aboveAfterLine, int aboveBeforeLine, int numLines)
	{
		this.aboveAfterLine = aboveAfterLine;
		this.aboveBeforeLine = aboveBeforeLine;
		this.numLines = numLines;
	}
}
