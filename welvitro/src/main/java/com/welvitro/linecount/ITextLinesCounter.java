/*
 * Declares the counting contract and the three services an implementation may draw on: splitting a
 * content into lines, diffing two contents and finding syntax spans. Counts carries the results as
 * plain final ints.
 */
package com.welvitro.linecount;

import java.util.List;

import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

/**
 * Counts the lines of a file version and the lines added, modified and removed against the
 * version before it (the file metrics of reviews and reports).
 */
public interface ITextLinesCounter
{
    /** Splits a content into its lines. */
    interface IContentSourceLineSplitter
    {
        List<ParsePoint> getLines( IContentSource content );
    }

    /** The line differences between two contents. */
    interface IContentSourceDifferencer
    {
        Diff[] getDiffs( IContentSource before, IContentSource after );
    }

    /** The syntax spans (comments, strings...) of a content. */
    interface IContentSourceSyntaxColorer
    {
        List<ParsePoint> getSyntax( IContentSource content );
    }

    /** Line counts of a version against the one before it. */
    final class Counts
    {
        /**
         * lines counts the after version only; added, modified and removed come from its
         * differences with the version before.
         */
        public final int lines, added, modified, removed;

        public Counts( int lines, int added, int modified, int removed )
        {
            this.lines = lines;
            this.added = added;
            this.modified = modified;
            this.removed = removed;
        }

        /** Lines gained: added minus removed. */
        public int getDelta()
        {
            // Modified lines leave the delta unchanged: e.g. 5 added, 3 modified and 2 removed
            // give 3.
            return added - removed;
        }
    }

    /** The counts of the version after against before; a null before counts every line as added. */
    Counts count( IContentSource before, IContentSource after );
}
