/*
 * Turns the stream of visitor callbacks into HTML table sections by holding each line back for one
 * call. Every visit method first hands the stored line to the subclass's emitMarkedUpLine, saying
 * whether that line began and ended a run of its kind. It then stores the new line's numbers,
 * markup and state. When the kind changes, the open tbody is closed and a new one with the
 * matching section class is opened. visitEof flushes the last stored line and closes the final
 * tbody.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.ccollab.html.CodeMarkupUtils;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.SgmlStringReplacerRecipe;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class HtmlMarkupDiffVisitorBase
    implements IDiffVisitor
{

    private static final Log LOG = LogFactory.getLog( HtmlMarkupDiffVisitorBase.class );

    private final HtmlWriter out;

    protected static enum State
    {
        START, CONTEXT, DELETE, INSERT, MODIFIED, END
    };

    /**
     * Kind of the stored line. It stays START until the first visit, and while it is START the
     * tbody writers print nothing.
     */
    private State state = State.START;

    /**
     * Whether the stored line began a new run. It starts as true so the first real line is
     * reported as first of its kind.
     */
    private boolean stateTransition = true;

    private int tabStops;

    private int wrapStops;

    private String wrapLineInsert;

    /**
     * Numbers and markup of the line held for the next call. The initial 0 and empty text are
     * handed over with state START.
     */
    private int prevLine = 0, currLine = 0;

    private String prevText = "", currText = "";

    private SgmlStringReplacerRecipe prevColorer;

    private SgmlStringReplacerRecipe currColorer;

    /**
     * Counter that gives each elided block's div a distinct id: elidedContext0, then
     * elidedContext1, and so on.
     */
    private int elidedContextId = 0;

    public HtmlMarkupDiffVisitorBase( HtmlWriter out, SgmlStringReplacerRecipe prevColorer,
                                      SgmlStringReplacerRecipe currColorer, int tabStops,
                                      int wrapStops, String wrapLineInsert )
    {
        this.out = out;
        this.prevColorer = prevColorer;
        this.currColorer = currColorer;
        this.tabStops = tabStops;
        this.wrapStops = wrapStops;
        this.wrapLineInsert = wrapLineInsert;
    }

    public final void visitContextLine( int beforeLineNumber, int afterLineNumber,
                                        IContentSource beforeContent,
                                        IContentSource afterContent, ParsePoint beforeLine,
                                        ParsePoint afterLine )
    {
        try
        {
            // The held line is the last of its run exactly when this call switches to a different
            // kind.
            emitMarkedUpLine( currLine, currText, prevLine, prevText, state, stateTransition,
                              state != State.CONTEXT );

            if ( state == State.CONTEXT )
            {
                // A gap between consecutive context lines is folded into an elided block. A stored
                // after number of 10 followed by 15 gives 15 - 10 - 1 = 4 skipped lines.
                int numLinesSkipped = afterLineNumber - currLine - 1;
                if ( numLinesSkipped > 0 )
                    emitElidedContext( "elidedContext" + elidedContextId++, currLine, prevLine,
                                       numLinesSkipped );
            }

            stateTransition = state != State.CONTEXT;
            // No tbody is open before the first line, so nothing is closed at that point.
            if ( stateTransition && state != State.START )
                emitTbodyEnd();
            // The state must be set before emitTbodyStart, which returns early while the state is
            // still START.
            state = State.CONTEXT;
            prevLine = beforeLineNumber;
            // The markup is built now but written only on the next call or at visitEof.
            prevText =
                CodeMarkupUtils.getFullMarkup( prevColorer, beforeLine, beforeContent, tabStops,
                                               wrapStops, wrapLineInsert );
            currLine = afterLineNumber;
            currText =
                CodeMarkupUtils.getFullMarkup( currColorer, afterLine, afterContent, tabStops,
                                               wrapStops, wrapLineInsert );
            if ( stateTransition )
                emitTbodyStart( SectionType.CONTEXT );
        }
        catch ( IOException ioe )
        {
            LOG.error( "Error occurred emitting context: ", ioe );
        }
    }

    public final void visitDeletedLine( int beforeLineNumber, IContentSource source,
                                        ParsePoint line )
    {
        try
        {
            emitMarkedUpLine( currLine, currText, prevLine, prevText, state, stateTransition,
                              state != State.DELETE );
            stateTransition = state != State.DELETE;
            if ( stateTransition && state != State.START )
                emitTbodyEnd();
            state = State.DELETE;
            prevLine = beforeLineNumber;
            prevText =
                CodeMarkupUtils.getFullMarkup( prevColorer, line, source, tabStops, wrapStops,
                                               wrapLineInsert );
            // On entering a deletion run, XOR with -1 complements the current number once, so 7
            // becomes -8 and the subclass shows no number. Later deletions in the same run leave
            // it negative.
            if ( stateTransition )
                currLine ^= -1;
            // The missing side's text is a non-breaking space so its cell is never empty.
            currText = "&nbsp;";
            if ( stateTransition )
                emitTbodyStart( SectionType.DELETE );
        }
        catch ( IOException ioe )
        {
            LOG.error( "Error occurred emitting deleted line: ", ioe );
        }
    }

    public final void visitEof()
    {
        try
        {
            // This line is always marked last of its run. If no line was ever visited, the state
            // is still START and emitTbodyEnd writes nothing.
            emitMarkedUpLine( currLine, currText, prevLine, prevText, state, stateTransition, true );
            emitTbodyEnd();
        }
        catch ( IOException ioe )
        {
            LOG.error( "Error occurred emitting diff content: ", ioe );
        }
    }

    public final void visitInsertedLine( int afterLineNumber, IContentSource source, ParsePoint line )
    {
        try
        {
            emitMarkedUpLine( currLine, currText, prevLine, prevText, state, stateTransition,
                              state != State.INSERT );
            stateTransition = state != State.INSERT;
            if ( stateTransition && state != State.START )
                emitTbodyEnd();
            state = State.INSERT;
            currLine = afterLineNumber;
            currText =
                CodeMarkupUtils.getFullMarkup( currColorer, line, source, tabStops, wrapStops,
                                               wrapLineInsert );
            // Mirrors the deletion case: the previous number is complemented so the before side
            // reads as missing.
            if ( stateTransition )
                prevLine ^= -1;
            prevText = "&nbsp;";
            if ( stateTransition )
                emitTbodyStart( SectionType.ADD );
        }
        catch ( IOException ioe )
        {
            LOG.error( "Error occurred emitting inserted line: ", ioe );
        }
    }

    public final void visitModifiedLine( int beforeLineNumber, int afterLineNumber,
                                         IContentSource beforeContent,
                                         IContentSource afterContent, ParsePoint beforeLine,
                                         ParsePoint afterLine )
    {
        try
        {
            emitMarkedUpLine( currLine, currText, prevLine, prevText, state, stateTransition,
                              state != State.MODIFIED );
            stateTransition = state != State.MODIFIED;
            if ( stateTransition && state != State.START )
                emitTbodyEnd();
            state = State.MODIFIED;
            prevLine = beforeLineNumber;
            currLine = afterLineNumber;
            // Both sides are built in one call, with element 0 for the before line and element 1
            // for the after line.
            String[] markup =
                CodeMarkupUtils.getFullMarkupPair( prevColorer, currColorer, beforeLine, afterLine,
                                                   beforeContent, afterContent, tabStops, wrapStops,
                                                   wrapLineInsert );
            prevText = markup[0];
            currText = markup[1];
            if ( stateTransition )
                emitTbodyStart( getModifiedSectionType() );
        }
        catch ( IOException ioe )
        {
            LOG.error( "Error occurred emitting modified line: ", ioe );
        }
    }

    /**
     * A subclass may override this to give modified runs another section class. CHANGE yields the
     * class changeSection.
     */
    protected SectionType getModifiedSectionType()
    {
        return SectionType.CHANGE;
    }

    protected final int getTabStopWidth()
    {
        return tabStops;
    }

    protected final int getWrapStops()
    {
        return wrapStops;
    }

    protected final boolean isWordWrapping()
    {
        // Any positive wrap width counts as wrapping; 0 or less returns false.
        return wrapStops > 0;
    }

    /**
     * Closes the open context tbody and writes a three-row elided section. It then reopens a
     * context tbody so the caller's next line lands in an open section.
     */
    protected void emitElidedContext( String elidedContextId,
                                      int beforeCurr, int beforePrev, int numLinesSkipped )
        throws IOException
    {
        emitTbodyEnd();
        CellType[] cellTypes = getCellTypes();

        // elided context section
        emitTbodyStart( SectionType.ELIDED_CONTEXT );
        emitRowStart( null, RowType.ELIDED_CONTEXT_START );
        for ( CellType cellType : cellTypes )
        {
            emitCell( cellType, "&nbsp;" );
        }
        emitRowEnd();
        emitRowStart( null, RowType.ELIDED_CONTEXT );
        // The colspan comes from getCellTypes so the spanning row is as wide as the subclass's
        // rows.
        out.print( "<td colspan=\"" + cellTypes.length + "\">" );
        out.print( "<div id=\"" + elidedContextId + "\">" );
        // The three spans hold the current number, the previous number and the skipped count in
        // that order, for example 10, 12 and 4.
        for ( int lineNumber : Arrays.asList( beforeCurr, beforePrev, numLinesSkipped ) )
        {
            out.print( "<span>" + lineNumber + "</span>" );
        }
        out.println( "</div>" );
        out.println( "</td>" );
        emitRowEnd();
        emitRowStart( null, RowType.ELIDED_CONTEXT_END );
        for ( CellType cellType : cellTypes )
        {
            emitCell( cellType, "&nbsp;" );
        }
        emitRowEnd();
        emitTbodyEnd();

        // context section
        emitTbodyStart( SectionType.CONTEXT );
    }

    /**
     * Called one call late for each visited line, plus once at visitEof. The state can be START
     * for the initial held line.
     */
    protected abstract void emitMarkedUpLine( int currLine, String currMarkup, int prevLine,
                                              String prevMarkup, State state, boolean firstOfType,
                                              boolean lastOfType )
        throws IOException;

    protected abstract CellType[] getCellTypes();

    protected void emitTbodyStart( SectionType sectionType )
        throws IOException
    {
        if ( state == State.START )
            return;
        // The class is the prefix plus Section, for example contextSection or addSection.
        out.print( "<tbody class=\"" ).print( sectionType.styleClassPrefix ).print( "Section\"" )
            .print( ">" );
    }

    protected void emitTbodyEnd()
        throws IOException
    {
        if ( state == State.START )
            return;
        out.println( "</tbody>" );
    }

    protected void emitRowStart( String id, RowType rowType )
        throws IOException
    {
        emitRowStart( out, id, rowType );
    }

    /**
     * The static forms let other code write rows and cells with the same class names, such as
     * diffRow, without an instance.
     */
    public static void emitRowStart( HtmlWriter out, String id, RowType rowType )
        throws IOException
    {
        out.print( "<tr" );
        if ( id != null )
            out.print( " id=\"" ).print( id ).print( "\"" );
        out.print( " class=\"" ).print( rowType.styleClassPrefix ).print( "Row\"" );
        out.print( ">" );
    }

    protected void emitRowEnd()
        throws IOException
    {
        emitRowEnd( out );
    }

    public static void emitRowEnd( HtmlWriter out )
        throws IOException
    {
        out.println( "</tr>" );
    }

    protected void emitCell( CellType cellType, String content )
        throws IOException
    {
        emitCell( out, cellType, content );
    }

    public static void emitCell( HtmlWriter out, CellType cellType, String content )
        throws IOException
    {
        // Content is printed as given, so callers pass text that is already HTML, such as built
        // markup or &nbsp;.
        out.print( "<td class=\"" ).print( cellType.styleClassPrefix ).print( "Cell\"" );
        out.print( ">" );
        out.print( content );
        out.print( "</td>" );
    }

    /**
     * The type of a section of the diff, corresponding to a run of related diff
     * elements. Used to style whole sections of the diff consistently.
     */
    public enum SectionType
    {
        CONTEXT( "context" ), ELIDED_CONTEXT( "elidedContext" ), DELETE( "delete" ),
        CHANGE( "change" ), ADD( "add" );

        private final String styleClassPrefix;

        private SectionType( String styleClassPrefix )
        {
            this.styleClassPrefix = styleClassPrefix;
        }
    }

    /**
     * The type of a row of the diff table.
     */
    public enum RowType
    {
        DIFF( "diff" ), ELIDED_CONTEXT_START( "ecxStart" ), ELIDED_CONTEXT( "ecx" ),
        ELIDED_CONTEXT_END( "ecxEnd" );

        private final String styleClassPrefix;

        private RowType( String styleClassPrefix )
        {
            this.styleClassPrefix = styleClassPrefix;
        }
    }

    public enum CellType
    {
        /**
         * Each prefix is joined with Cell, so LINE_NUMBER_LEFT gives lnlCell.
         */
        MARGIN( "mar" ), LINE_NUMBER_LEFT( "lnl" ), LINE_NUMBER_RIGHT( "lnr" ), TEXT( "txt" );

        private final String styleClassPrefix;

        private CellType( String styleClassPrefix )
        {
            this.styleClassPrefix = styleClassPrefix;
        }
    }
}
