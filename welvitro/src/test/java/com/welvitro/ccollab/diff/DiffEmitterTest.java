/*
 * Splits two contents into lines with ParseLinesCache, diffs the line texts with DiffUtils, and
 * replays the diffs through DiffEmitter into a visitor that records each line as a tagged string.
 * The same cache is then queried again to check its request, hit and cost counters.
 */
package com.welvitro.ccollab.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.ContentSourceString;
import com.welvitro.filetypes.coloring.IContentSource;

class DiffEmitterTest
{
    private static IContentSource source( final String text )
    {
        // Only the text argument is given; the other two are null.
        return new ContentSourceString( null, text, null );
    }

    /** The lines' texts, as TextLineCounterFactory's differencer takes them from the line cache. */
    private static String[] texts( List<ParsePoint> lines, IContentSource source )
    {
        final String[] texts = new String[ lines.size() ];
        for ( int i = 0; i < texts.length; i++ )
            texts[ i ] = lines.get( i ).substring( source.getContent() );
        return texts;
    }

    @Test
    void linesAreSplitDiffedAndEmittedAsContextDeletedInsertedAndModified()
    {
        final ParseLinesCache cache = new ParseLinesCache();
        // The before text mixes CRLF, LF and a lone CR as line ends. All three count as breaks,
        // giving four lines: a, b, c and d.
        final IContentSource before = source( "a\r\nb\nc\rd\n" );
        final IContentSource after = source( "a\nc\nD\ne" );
        final List<ParsePoint> beforeLines = cache.getLines( before ), afterLines = cache.getLines( after );
        assertEquals( 4, beforeLines.size() );
        // The second line, b, starts at offset 3, just after "a\r\n", and ends at 4, before its
        // "\n".
        assertEquals( new ParsePoint( 3, 4 ), beforeLines.get( 1 ) );

        // The expected diffs read as follows. First, one before line at index 1 ("b") is deleted
        // and nothing is inserted. Second, one before line at index 3 ("d") is replaced by two
        // after lines starting at index 2 ("D" and "e").
        final Diff[] diffs = DiffUtils.computeDifferences( texts( beforeLines, before ), texts( afterLines, after ) );
        assertEquals( "[Diff[-1@1 +0@1], Diff[-1@3 +2@2]]", java.util.Arrays.toString( diffs ) );

        final List<String> visits = new ArrayList<String>();
        // The emitter walks both line lists in step with the diffs. Lines outside every diff are
        // reported as context, and lines inside a diff are reported as deleted or modified.
        new DiffEmitter( before, after, beforeLines, afterLines, diffs, 0, 0, null ).emitDiffs( new DiffVisitorAdapter()
        {
            public void visitContextLine( int b, int a, IContentSource bs, IContentSource as, ParsePoint bl, ParsePoint al )
            {
                visits.add( "=" + bl.substring( bs.getContent() ) );
            }

            public void visitInsertedLine( int a, IContentSource as, ParsePoint al )
            {
                visits.add( "+" + al.substring( as.getContent() ) );
            }

            public void visitDeletedLine( int b, IContentSource bs, ParsePoint bl )
            {
                visits.add( "-" + bl.substring( bs.getContent() ) );
            }

            public void visitModifiedLine( int b, int a, IContentSource bs, IContentSource as, ParsePoint bl, ParsePoint al )
            {
                // a side without a line (more lines inserted than deleted, or the reverse) is null
                visits.add( ( bl == null ? "" : bl.substring( bs.getContent() ) ) + ">" + ( al == null ? "" : al.substring( as.getContent() ) ) );
            }
        } );
        // A diff with no inserted lines is emitted as deletions ("-b"). The one-for-two diff is
        // emitted as modified pairs, and the second pair has a null before side (">e").
        assertEquals( "[=a, -b, =c, d>D, >e]", visits.toString() );

        // the second request for the same content is served from the cache
        cache.getLines( source( "a\nc\nD\ne" ) );
        // There are three requests: before, after, and the repeat of the after text. One hit out
        // of three gives a rate of 1/3. The cost of 8 equals the four lines of each of the two
        // distinct contents.
        assertEquals( 3, cache.getCacheRequests() );
        assertEquals( 1.0 / 3, cache.getHitRate(), 1e-9 );
        assertEquals( 8, cache.getCost() );
    }
}
