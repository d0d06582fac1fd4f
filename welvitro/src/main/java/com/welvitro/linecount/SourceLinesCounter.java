/*
 * Turns each content into one flag per line that says whether the line is a source line. It then
 * walks the differences and counts only flagged lines inside each changed range. The caller
 * supplies the line splitter, differencer and syntax colorer; each content is split and colored
 * once per count.
 */
package com.welvitro.linecount;

import java.util.List;

import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.highlighting.LexemeType;

/**
 * Counts source lines (SLOC): lines with something besides white space and comments. Where a
 * difference replaces lines, the replaced source lines up to the smaller side count as modified,
 * the rest as added or removed; changes to blank and comment lines don't count.
 */
public class SourceLinesCounter implements ITextLinesCounter
{
    private final IContentSourceLineSplitter lineSplitter;
    private final IContentSourceDifferencer differencer;
    private final IContentSourceSyntaxColorer syntaxColorer;

    public SourceLinesCounter( IContentSourceLineSplitter lineSplitter, IContentSourceDifferencer differencer,
                               IContentSourceSyntaxColorer syntaxColorer )
    {
        this.lineSplitter = lineSplitter;
        this.differencer = differencer;
        this.syntaxColorer = syntaxColorer;
    }

    @Override
    public Counts count( IContentSource before, IContentSource after )
    {
        final boolean[] afterSource = sourceLines( after );
        final int lines = count( afterSource, 0, afterSource.length );
        // A null before counts every source line of after as added; a null after, handled next,
        // counts every source line of before as removed, and both null give all zeros.
        if ( before == null )
            return new Counts( lines, lines, 0, 0 );
        final boolean[] beforeSource = sourceLines( before );
        if ( after == null )
            return new Counts( 0, 0, 0, count( beforeSource, 0, beforeSource.length ) );
        int added = 0, modified = 0, removed = 0;
        for ( Diff diff : differencer.getDiffs( before, after ) )
        {
            // Example: a difference that deletes four lines, three of them source, and inserts two
            // source lines gives 2 modified and 1 removed.
            final int deleted = count( beforeSource, diff.prevStartIdx, diff.getLinesDeleted() );
            final int inserted = count( afterSource, diff.currStartIdx, diff.getLinesInserted() );
            final int common = Math.min( deleted, inserted );
            modified += common;
            added += inserted - common;
            removed += deleted - common;
        }
        return new Counts( lines, added, modified, removed );
    }

    private static int count( boolean[] source, int start, int length )
    {
        int n = 0;
        // Stops at the array's end, so a range that reaches past the last line counts only the
        // lines that exist.
        for ( int i = start; i < start + length && i < source.length; i++ )
            if ( source[ i ] )
                n++;
        return n;
    }

    /** For each line of the content, whether it is a source line. */
    private boolean[] sourceLines( IContentSource content )
    {
        if ( content == null )
            return new boolean[ 0 ];
        final String text = content.getContent();
        final List<ParsePoint> lines = lineSplitter.getLines( content );
        final boolean[] source = new boolean[ lines.size() ];
        // One flag per character marks comment text, so each line is tested character by character
        // wherever comments start and end.
        final boolean[] comment = new boolean[ text.length() ];
        for ( ParsePoint point : syntaxColorer.getSyntax( content ) )
            if ( point.type == LexemeType.COMMENT )
                for ( int i = point.start; i < point.end; i++ )
                    comment[ i ] = true;
        for ( int line = 0; line < source.length; line++ )
            for ( int i = lines.get( line ).start; i < lines.get( line ).end && !source[ line ]; i++ )
                source[ line ] = !comment[ i ] && !Character.isWhitespace( text.charAt( i ) );
        return source;
    }
}
