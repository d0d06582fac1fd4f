/*
 * Renders a diff as HTML rows that show only one version: the current one when outputCurrent is
 * true, the previous one otherwise. Each line outside the START and END states becomes one row of
 * three cells (margin, line number, text), which matches CELL_TYPES. START and END states emit
 * nothing. An IOException while writing a line is logged rather than thrown.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.html.HtmlWriter;
import com.welvitro.text.SgmlStringReplacerRecipe;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NonWrappedDiffVisitor extends HtmlMarkupDiffVisitorBase {
    private static final CellType[] CELL_TYPES = new CellType[]{
            CellType.MARGIN, CellType.LINE_NUMBER_LEFT, CellType.TEXT
    };
    private static final Log LOG = LogFactory.getLog(NonWrappedDiffVisitor.class);

    /**
     * Set once at construction; it decides which side's number and markup every row shows and
     * which suffix elided-context ids get.
     */
    private final boolean outputCurrent;

    public NonWrappedDiffVisitor(final HtmlWriter out, final boolean outputCurrent,
                                 final int tabStops, final SgmlStringReplacerRecipe prevColorer,
                                 final SgmlStringReplacerRecipe currColorer) {
        super(out, prevColorer, currColorer, tabStops, 0, "");
        this.outputCurrent = outputCurrent;
    }

    @Override
    protected void emitElidedContext(final String elidedContextId, final int beforeCurr, final int beforePrev,
                                     final int numLinesSkipped) throws IOException {
        // The suffix keeps elided-context ids from a current-side rendering and a previous-side
        // rendering distinct; for example, id "e3" becomes "e3Current" or "e3Previous".
        super.emitElidedContext(elidedContextId + (outputCurrent ? "Current" : "Previous"), beforeCurr,
                beforePrev, numLinesSkipped);
    }

    @Override
    protected void emitMarkedUpLine(final int currLine, final String currMarkup, final int prevLine, final String prevMarkup,
                                    final State state, final boolean firstOfType, final boolean lastOfType) throws IOException {
        // Row ids come from the current line number on both sides, so a line whose currLine is 0
        // or negative gets no id; for example, currLine 12 gives "cl12" or "pl12".
        String lineId = currLine > 0 ? Integer.toString(currLine) : null;
        if (outputCurrent) {
            emitLineFromOneVersion(lineId == null ? null : "cl" + lineId, currLine, currMarkup, state);
        } else {
            emitLineFromOneVersion(lineId == null ? null : "pl" + lineId, prevLine, prevMarkup, state);
        }
    }

    @Override
    protected CellType[] getCellTypes() {
        return CELL_TYPES;
    }

    private void emitLineFromOneVersion(final String lineId, final int line, final String markup, final State state) {
        if (state == State.START || state == State.END) {
            // do nothing here.  Non-wrapped (across) version doesn't care about this splitting up.
        } else {
            // all else = "normal" css-sgml-markuped line.
            try {
                emitLineStyled(lineId, line, markup);
            } catch (IOException ioe) {
                // The error is logged and swallowed here, so one failed row does not stop the
                // later lines from being emitted.
                LOG.error("Error emitting diff content: ", ioe);
            }
        }
    }

    private void emitLineStyled(final String lineId, final int line, final String markup) throws IOException {
        emitRowStart(lineId, RowType.DIFF);

        emitCell(CellType.MARGIN, "");
        // Negative numbers are shown as a non-breaking space; 0 is still printed as "0".
        emitCell(CellType.LINE_NUMBER_LEFT, line < 0 ? "&nbsp;" : Integer.toString(line));
        emitCell(CellType.TEXT, markup);

        emitRowEnd();
    }
}
