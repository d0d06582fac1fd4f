/*
 * Renders a diff as HTML with both versions stacked in one text column and two line-number
 * columns, whose order DisplayOrder decides. Context and inserted lines are written as they
 * arrive. In a run of modified lines, each current version is written at once with only its
 * current number. The previous versions are collected in queuedPrevious and written after the
 * run's last line, inside a new DELETE tbody. START and END states produce no rows.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.SgmlStringReplacerRecipe;

import java.io.IOException;
import java.util.ArrayList;

public class OverUnderDiffVisitor extends HtmlMarkupDiffVisitorBase {
    private static final CellType[] CELL_TYPES = new CellType[]{
            CellType.MARGIN, CellType.LINE_NUMBER_LEFT, CellType.LINE_NUMBER_RIGHT, CellType.TEXT
    };

    private final DisplayOrder displayOrder;
    /**
     * Holds the previous-side lines of the modified run in progress; queuePrev fills it and
     * emitQueuedPrevious empties it.
     */
    private ArrayList<QueuedLine> queuedPrevious = new ArrayList<QueuedLine>();

    public OverUnderDiffVisitor(final HtmlWriter out, final DisplayOrder displayOrder,
                                final int tabStops, final int wrapStops, final String charToInsertIfWrapFailsOnWhitespace,
                                final SgmlStringReplacerRecipe prevColorer, final SgmlStringReplacerRecipe currColorer) {
        super(out, prevColorer, currColorer, tabStops, wrapStops, charToInsertIfWrapFailsOnWhitespace);
        this.displayOrder = displayOrder;
    }

    @Override
    protected SectionType getModifiedSectionType() {
        // Modified runs are opened as ADD sections, which matches the current-version rows written
        // first in them; the old text is later moved into its own DELETE section.
        return SectionType.ADD;
    }

    @Override
    protected void emitMarkedUpLine(final int currLine, final String currMarkup, final int prevLine, final String prevMarkup,
                                    final State state, final boolean firstOfType, final boolean lastOfType) throws IOException {
        if (state == State.START || state == State.END) {
            // do nothing here.  OverUnder version doesn't care about this splitting up.
        } else {
            // all else = "normal" css-sgml-markuped line.
            String lineId = "l" + currLine;
            String markup = "";

            boolean emitLine = true;
            int prevLineToEmit = prevLine;

            if (state == State.INSERT) {
                markup = currMarkup;
            } else if (state == State.MODIFIED) {
                /**
                 * if currline < 0, there is no current line to show, so the line is skipped here;
                 * the previous state is still queued and emitted later with the deletions
                 */
                if (currLine >= 0) {
                    // Clearing the previous number leaves it for the queued row, so each number
                    // appears once; for example, curr 10 with prev 8 gives a row numbered only 10
                    // now and a row numbered only 8 later.
                    markup = currMarkup;
                    prevLineToEmit = -1;
                } else {
                    emitLine = false;
                }
            } else if (state == State.DELETE) {
                // Deleted rows carry no id and show the previous version's markup.
                lineId = null;
                markup = prevMarkup;
            } else if (state == State.CONTEXT) {
                markup = currMarkup;
            }

            if (emitLine) {
                emitLineStyled(lineId, currLine, prevLineToEmit, markup);
            }

            // The previous line is queued even when no current row was written, so a run with more
            // old lines than new ones still shows every old line; for example, curr 10 with prev 8
            // and 9 yields row 10, then rows 8 and 9 once the last line of the run arrives.
            if (state == State.MODIFIED) {
                queuePrev(prevLine, prevMarkup);
                if (lastOfType) {
                    emitQueuedPrevious();
                }
            }
        }
    }

    private void emitLineStyled(final String lineId, final int currentLine, final int previousLine, final String markup) throws IOException {
        emitRowStart(lineId, RowType.DIFF);

        emitCell(CellType.MARGIN, "");
        emitLineNumbers(currentLine, previousLine);
        emitCell(CellType.TEXT, markup);

        emitRowEnd();
    }

    @Override
    protected CellType[] getCellTypes() {
        return CELL_TYPES;
    }

    private void emitLineNumbers(final int currLine, final int prevLine) throws IOException {
        emitCell(CellType.LINE_NUMBER_LEFT, getLineText(displayOrder.getLeft(currLine, prevLine)));
        emitCell(CellType.LINE_NUMBER_RIGHT, getLineText(displayOrder.getRight(currLine, prevLine)));
    }

    private String getLineText(final int line) {
        return line < 0 ? "&nbsp;" : Integer.toString(line);
    }

    private void emitQueuedPrevious() throws IOException {
        if (queuedPrevious.isEmpty()) {
            return;
        }
        // Closes the section the current rows were written into and opens a DELETE section for the
        // old lines; with an empty queue the method returned above and the sections are left as
        // they are.
        emitTbodyEnd();
        emitTbodyStart(SectionType.DELETE);

        for (QueuedLine line : queuedPrevious) {
            emitRowStart(null, RowType.DIFF);

            emitCell(CellType.MARGIN, "");
            emitLineNumbers(-1, line.prevLine);
            emitCell(CellType.TEXT, line.markup);

            emitRowEnd();
        }
        queuedPrevious.clear();
    }

    private void queuePrev(final int prevLine, final String prevMarkup) {
        if (prevLine > 0) { // don't attempt to queue unexisting line (such as empty file diffs)
            queuedPrevious.add(new QueuedLine(prevLine, prevMarkup));
        }
    }

    private static class QueuedLine {
        int prevLine;
        String markup;

        private QueuedLine(final int prevLine, final String markup) {
            this.prevLine = prevLine;
            this.markup = markup;
        }
    }
}
