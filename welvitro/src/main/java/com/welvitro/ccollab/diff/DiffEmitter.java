/*
 * Walks two line lists, an earlier and a later version of a text, together with an array of Diff
 * hunks, and reports each output line to an IDiffVisitor as context, deleted, inserted or
 * modified. The constructor copies and sorts the hunks once. emitDiffs then moves two zero-based
 * cursors, one per list, and passes one-based line numbers to the visitor. Lines outside a hunk go
 * out as context pairs and lines inside one go out by kind. visitEof comes last, including when
 * maxLines cuts the walk short.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

import java.util.Arrays;
import java.util.List;

public class DiffEmitter {

    private IContentSource prevSource;

    private IContentSource currSource;

    private List<ParsePoint> prevLines;

    private List<ParsePoint> currLines;

    private Diff[] diffs;

    /**
     * Zero-based index into currLines where the walk begins; earlier lines are never reported.
     */
    private final int startCurrLine;

    private final int startPrevLine;

    /**
     * Cap on the lines reported to the visitor, where null means no cap. Moving on to the next
     * hunk does not count against it.
     */
    private final Integer maxLines;

    public DiffEmitter(IContentSource prevSource,
            IContentSource currSource,
            List<ParsePoint> prevLines,
            List<ParsePoint> currLines,
            Diff[] diffs,
            int startCurrLine,
            int startPrevLine,
            Integer maxLines) {

        this.prevSource = prevSource;
        this.currSource = currSource;
        this.prevLines = prevLines;
        this.currLines = currLines;
        // Sorting a copy leaves the caller's array in its own order. The walk needs hunks in
        // Diff's natural order because it only ever steps forward to the next element.
        this.diffs = diffs.clone();
        Arrays.sort(this.diffs);
        this.startCurrLine = startCurrLine;
        this.startPrevLine = startPrevLine;
        this.maxLines = maxLines;

    }

    public void emitDiffs(IDiffVisitor visitor) {

        int nPrevLines = prevLines.size();
        int nCurrLines = currLines.size();

        int linePrev = startPrevLine;
        int lineCurr = startCurrLine;

        int diffIndex = 0;
        
        int linesEmitted = 0;

        // Holds the current hunk, or null once every hunk has been passed. An empty array starts
        // with null, so the whole range is reported as context.
        Diff diff = diffs.length > 0 ? diffs[diffIndex] : null;

        // Runs until both lists are exhausted, so the shorter side keeps advancing past its end
        // and its ParsePoint is then passed as null.
        while ((linePrev < nPrevLines || lineCurr < nCurrLines)
                && (maxLines == null || linesEmitted < maxLines)) {

            // A line counts as context only while both cursors are still before the hunk's start
            // indexes.
            if (diff == null || (linePrev < diff.prevStartIdx && lineCurr < diff.currStartIdx)) {
                // no diffs remain for the file, or we are before the start of the next diff

                ParsePoint prevPoint = null;
                if (linePrev < nPrevLines) {
                    prevPoint = prevLines.get(linePrev);
                }
                ParsePoint currPoint = null;
                if (lineCurr < nCurrLines) {
                    currPoint = currLines.get(lineCurr);
                }

                // The cursors are bumped before the call so the visitor gets one-based numbers.
                // With both start lines at 0, the first call is visitContextLine(1, 1, ...).
                linePrev++;
                lineCurr++;
                visitor.visitContextLine(linePrev, lineCurr, prevSource, currSource, prevPoint,
                        currPoint);
                linesEmitted++;

            } else {

                // A side is finished once its cursor has passed the hunk's span. For a hunk at
                // prevStartIdx 4 that deletes 2 lines, prev is done when linePrev reaches 6.
                boolean doneWithPrev = linePrev >= diff.prevStartIdx + diff.getLinesDeleted();
                boolean doneWithCurr = lineCurr >= diff.currStartIdx + diff.getLinesInserted();

                // Finishing a hunk reports nothing and adds nothing to linesEmitted; the loop
                // simply goes round again with the next hunk or null.
                if (doneWithPrev && doneWithCurr) {
                    // at the end of the diff but ready for the next, if any
                    diff = diffs.length > ++diffIndex ? diffs[diffIndex] : null;

                } else if (diff.isDeletion()) {

                    // a deleted line of text with no corresponding inserted line
                    ParsePoint prevPoint = prevLines.get(linePrev);
                    // The pre-increment passes the one-based number of the line just read and
                    // moves the cursor on. Hunk spans must lie inside the lists, or List.get
                    // throws IndexOutOfBoundsException.
                    visitor.visitDeletedLine(++linePrev, prevSource, prevPoint);
                    linesEmitted++;

                } else if (diff.isInsertion()) {
                    // an inserted line of text with no corresponding deleted line
                    ParsePoint currPoint = currLines.get(lineCurr);
                    visitor.visitInsertedLine(++lineCurr, currSource, currPoint);
                    linesEmitted++;

                } else if (doneWithPrev) {

                    // done with the prev diff fragment, but there are more insert lines to go
                    ParsePoint currPoint = currLines.get(lineCurr);
                    // -1 marks the missing before side, whose source and point are passed as null.
                    visitor.visitModifiedLine(-1, ++lineCurr, null, currSource, null, currPoint);
                    linesEmitted++;

                } else if (doneWithCurr ) {
                    
                    // done with the curr diff fragment, but there are more delete lines to go
                    ParsePoint prevPoint = prevLines.get(linePrev);
                    // ~lineCurr gives a negative after number for the missing side, so a lineCurr
                    // of 5 reaches the visitor as -6. lineCurr itself does not move.
                    visitor.visitModifiedLine(++linePrev, ~lineCurr, prevSource, null, prevPoint, null);
                    linesEmitted++;

                } else {

                    // a modified line, with corresponding deleted/inserted lines
                    
                    ParsePoint currPoint = currLines.get(lineCurr);
                    ParsePoint prevPoint = prevLines.get(linePrev);

                    // Both cursors move together, pairing one old line with one new line.
                    visitor.visitModifiedLine(++linePrev, ++lineCurr, prevSource, currSource,
                            prevPoint, currPoint);
                    linesEmitted++;
                    
                }

            }
        }

        // Sent whether the lists ran out or maxLines was reached, so a visitor can flush any line
        // it still holds.
        visitor.visitEof();

    }
}
