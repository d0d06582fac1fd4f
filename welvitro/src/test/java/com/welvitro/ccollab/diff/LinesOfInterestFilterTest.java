package com.welvitro.ccollab.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

class LinesOfInterestFilterTest
{
    /** Around a line of interest one line of context stays; longer runs of context between are elided. */
    @Test
    void longRunsOfContextAreElided()
    {
        final List<Integer> shown = new ArrayList<Integer>();
        final LinesOfInterestFilter filter = new LinesOfInterestFilter( new DiffVisitorAdapter()
        {
            public void visitContextLine( int b, int a, IContentSource bs, IContentSource as, ParsePoint bl, ParsePoint al )
            {
                shown.add( a );
            }

            public void visitEof()
            {
                shown.add( -1 );
            }
        }, Collections.singletonList( 5 ), 1, 2 );
        // The before and after numbers are equal and sources and points are null, since the
        // recording visitor reads only the after number.
        for ( int line = 1; line <= 10; line++ )
            filter.visitContextLine( line, line, null, null, null, null );
        filter.visitEof();
        assertEquals( "[1, 4, 5, 6, 10, -1]", shown.toString() );
    }
}
