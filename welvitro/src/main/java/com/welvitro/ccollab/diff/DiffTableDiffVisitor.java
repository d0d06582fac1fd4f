/*
 * Renders each held-back line passed down by HtmlMarkupDiffVisitorBase as one table row of five
 * cells: a margin, then number and text for the left side, then number and text for the right
 * side. DisplayOrder decides which of the current and previous values goes on each side, so the
 * same row code serves either layout. The line's state decides which side gets a blank cell and
 * whether the row carries an id.
 */
package com.welvitro.ccollab.diff;

import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.SgmlStringReplacerRecipe;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiffTableDiffVisitor
    extends HtmlMarkupDiffVisitorBase
    implements IDiffVisitor
{

    private static final Log LOG = LogFactory.getLog( DiffTableDiffVisitor.class );

    /**
     * The base class builds blank and spanning rows from this array, so its order must match the
     * cells that emitLineStyled writes.
     */
    private static final CellType[] CELL_TYPES =
        { CellType.MARGIN, CellType.LINE_NUMBER_LEFT, CellType.TEXT, CellType.LINE_NUMBER_RIGHT,
            CellType.TEXT };


    private final DisplayOrder displayOrder;


    public DiffTableDiffVisitor( HtmlWriter out, DisplayOrder displayOrder, int tabStops,
                                 int wrapStops, String wrapLineInsert,
                                 SgmlStringReplacerRecipe prevColorer,
                                 SgmlStringReplacerRecipe currColorer )
    {
        super( out, prevColorer, currColorer, tabStops, wrapStops, wrapLineInsert );
        this.displayOrder = displayOrder;
    }


    @Override
    protected void emitMarkedUpLine( int currLine, String currMarkup, int prevLine,
                                     String prevMarkup, State state, boolean firstOfType,
                                     boolean lastOfType )
    {
        try
        {
            // Row ids take the form l42 from the current line number, so a row can be found by its
            // line in the later version.
            String lineId = "l" + currLine;
            // START and END match no branch, so the initial line the base class holds before the
            // first visit produces no row.
            if ( state == State.INSERT )
                emitLineStyled( lineId, currLine, currMarkup, prevLine, "&nbsp;" );
            else if ( state == State.MODIFIED )
            {
                // When the current side is missing, its number is not positive, so the row gets no
                // id rather than one like l-1.
                if( currLine <= 0 )
                    lineId = null;
                emitLineStyled( lineId, currLine, currMarkup, prevLine, prevMarkup );
            }
            else if ( state == State.DELETE )
                emitLineStyled( null, currLine, "&nbsp;", prevLine, prevMarkup );
            else if ( state == State.CONTEXT )
                emitLineStyled( lineId, currLine, currMarkup, prevLine, prevMarkup );
        }
        catch ( IOException ioe )
        {
            // A write failure is logged and not passed to the caller, and the row may be left half
            // written.
            LOG.error( "Error emitting diff content: ", ioe );
        }
    }

    @Override
    protected CellType[] getCellTypes() { return CELL_TYPES; }

    private void emitLineStyled( String lineId, int currentLine, String currentText, int prevLine,
                                 String prevText )
        throws IOException
    {
        emitRowStart( lineId, RowType.DIFF );

        emitCell( CellType.MARGIN, "" );

        emitCell( CellType.LINE_NUMBER_LEFT, 
                getLineText( displayOrder.getLeft(currentLine, prevLine) ) );
        emitCell( CellType.TEXT, displayOrder.getLeft(currentText, prevText) );

        emitCell( CellType.LINE_NUMBER_RIGHT, 
                getLineText( displayOrder.getRight(currentLine, prevLine) )  );
        emitCell( CellType.TEXT, displayOrder.getRight(currentText, prevText) );

        emitRowEnd();
    }

    private String getLineText( int line )
    {
        // The base class makes the missing side's number negative, so such numbers show as a blank
        // cell. For example, -8 becomes &nbsp; while 7 prints as 7.
        return line < 0 ? "&nbsp;" : Integer.toString( line );
    }

}
