package com.welvitro.ccollab.diff;

import com.google.common.collect.Sets;
import com.welvitro.collections.FastRingBuffer;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;

import java.util.List;
import java.util.Set;

/**
 * IDiffVisitor implementation which filters the context lines of the visited diff before forwarding
 * the diff events to a destination visitor.
 * Properties of the diff are set to manage what portions of the diff will be emitted.
 */
public class LinesOfInterestFilter implements IDiffVisitor {
    private IDiffVisitor destination;
    /**
     * After-line numbers are kept in a set so each context line is a constant-time lookup and
     * duplicates collapse. An empty set means only changed lines pull in context.
     */
    private Set<Integer> linesOfInterest; // after-line numbers
    private int maxContextLines;
    private int minLinesToSkip;

    private FastRingBuffer<ContextLine> contextLines;
    private int contextLinesToEmit;
    private int skipContextThreshold;
    private int enqueuedContext = 0;

    /**
     * Construct a LinesOfInterestFilter with the given initialization parameters.
     *
     * @param destination               IDiffVisitor for which diff events will be forwarded
     * @param linesOfInterest           after-line numbers of the lines of interest
     * @param maxContextLinesAroundLOI  How many context lines do we want around lines of interest
     * @param minElidedContextThreshold Minimum number of context lines to elide
     */
    public LinesOfInterestFilter(final IDiffVisitor destination, final List<Integer> linesOfInterest,
                                 final int maxContextLinesAroundLOI, final int minElidedContextThreshold) {
        assert minElidedContextThreshold > 0;
        this.destination = destination;
        this.linesOfInterest = Sets.newHashSet(linesOfInterest); //can be empty

        this.maxContextLines = maxContextLinesAroundLOI;
        this.minLinesToSkip = Math.max(1, minElidedContextThreshold);

        // The capacity covers the most queued lines a flush uses: minLinesToSkip lines dropped,
        // plus maxContextLines lines of lead-in before the next shown line.
        contextLines = new FastRingBuffer<>(this.maxContextLines + this.minLinesToSkip);
        contextLinesToEmit = this.maxContextLines;
        // For example, 3 context lines and a threshold of 2 give 4, so a flush elides only when 5
        // or more lines were queued.
        skipContextThreshold = this.maxContextLines + minElidedContextThreshold - 1; // -1 because using '>' later
    }

    @Override
    public void visitContextLine(final int beforeLineNumber, final int afterLineNumber,
                                 final IContentSource beforeContent, final IContentSource afterContent,
                                 final ParsePoint beforeLine, final ParsePoint afterLine) {
        // A context line of interest is always shown, after the lines queued before it, and it
        // restarts the trailing context count.
        if (isLineOfInterest(afterLineNumber)) {
            flushContext();
            destination.visitContextLine(beforeLineNumber, afterLineNumber, beforeContent, afterContent,
                    beforeLine, afterLine);

            contextLinesToEmit = maxContextLines;
        } else {
            // The first maxContextLines lines after a shown line go straight through. Later ones
            // wait until the length of the run is known.
            if (contextLinesToEmit > 0) {
                destination.visitContextLine(beforeLineNumber, afterLineNumber, beforeContent, afterContent,
                        beforeLine, afterLine);
                contextLinesToEmit--;
            } else {
                enqueuedContext++;
                contextLines.enqueue(new ContextLine(beforeLineNumber, afterLineNumber, beforeContent, afterContent,
                        beforeLine, afterLine));
            }
        }
    }

    @Override
    public void visitDeletedLine(final int beforeLineNumber, final IContentSource source, final ParsePoint line) {
        // Queued context is flushed first so the destination receives lines in diff order.
        flushContext();
        destination.visitDeletedLine(beforeLineNumber, source, line);
        contextLinesToEmit = maxContextLines;
    }

    @Override
    public void visitEof() {
        // Lines still queued at end of file are forwarded, minus any elided ones, before the end
        // is signalled.
        flushContext();
        destination.visitEof();
    }

    @Override
    public void visitInsertedLine(final int afterLineNumber, final IContentSource source, final ParsePoint line) {
        flushContext();
        destination.visitInsertedLine(afterLineNumber, source, line);
        contextLinesToEmit = maxContextLines;
    }

    @Override
    public void visitModifiedLine(final int beforeLineNumber, final int afterLineNumber, final IContentSource beforeSource,
                                  final IContentSource afterSource, final ParsePoint beforeLine, final ParsePoint afterLine) {
        flushContext();
        destination.visitModifiedLine(beforeLineNumber, afterLineNumber, beforeSource, afterSource, beforeLine, afterLine);
        contextLinesToEmit = maxContextLines;
    }

    /**
     * Drops the elided lines if enough context was queued, then forwards the remaining queued context lines.
     */
    private void flushContext() {
        // Dropping the oldest minLinesToSkip lines keeps the newest queued lines as lead-in to the
        // next shown line. A run no longer than the threshold is emitted whole, so fewer than
        // minLinesToSkip lines are never hidden.
        if (enqueuedContext > skipContextThreshold) {
            for (int i = 0; i < minLinesToSkip; i++)
                contextLines.dequeue();
        }
        for (ContextLine cl = contextLines.dequeue (); cl != null; cl = contextLines.dequeue()) {               // -> no context lines in queue
            destination.visitContextLine(cl.beforeLineNumber, cl.afterLineNumber, cl.beforeSource,
                    cl.afterSource, cl.beforeLine, cl.afterLine);
        }
        // Reset so the next run of context is counted from zero.
        enqueuedContext = 0;        
    }

    private boolean isLineOfInterest(final int afterLineNumber) {
        return linesOfInterest.contains(afterLineNumber);
    }

    private static class ContextLine {
        private int beforeLineNumber;
        private int afterLineNumber;
        private IContentSource beforeSource;
        private ParsePoint beforeLine;
        private IContentSource afterSource;
        private ParsePoint afterLine;

        private ContextLine(final int beforeLineNumber, final int afterLineNumber,
                            final IContentSource beforeSource, final IContentSource afterSource,
                            final ParsePoint beforeLine, final ParsePoint afterLine) {
            this.beforeLineNumber = beforeLineNumber;
            this.afterLineNumber = afterLineNumber;

            this.beforeSource = beforeSource;
            this.beforeLine = beforeLine;

            this.afterSource = afterSource;
            this.afterLine = afterLine;
        }
    }
}
