/*
 * Counts lines straight from the splitter and the differences, without looking at what the lines
 * hold.
 */
package com.welvitro.linecount;

import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.coloring.IContentSource;

/**
 * Counts every line (LOC). Where a difference replaces lines, the replaced ones up to the smaller
 * side count as modified, the rest as added or removed.
 */
public class StrictLinesCounter implements ITextLinesCounter
{
    private final IContentSourceLineSplitter lineSplitter;
    private final IContentSourceDifferencer differencer;

    public StrictLinesCounter( IContentSourceLineSplitter lineSplitter, IContentSourceDifferencer differencer )
    {
        this.lineSplitter = lineSplitter;
        this.differencer = differencer;
    }

    @Override
    public Counts count( IContentSource before, IContentSource after )
    {
        // When both contents are null, every count is zero.
        final int lines = after == null ? 0 : lineSplitter.getLines( after ).size();
        if ( before == null )
            return new Counts( lines, lines, 0, 0 );
        if ( after == null )
            return new Counts( 0, 0, 0, lineSplitter.getLines( before ).size() );
        int added = 0, modified = 0, removed = 0;
        for ( Diff diff : differencer.getDiffs( before, after ) )
        {
            // Example: a difference that replaces 3 lines with 5 gives 3 modified and 2 added; a
            // pure insertion has no deleted lines and counts only as added.
            final int common = Math.min( diff.getLinesDeleted(), diff.getLinesInserted() );
            modified += common;
            added += diff.getLinesInserted() - common;
            removed += diff.getLinesDeleted() - common;
        }
        return new Counts( lines, added, modified, removed );
    }
}
