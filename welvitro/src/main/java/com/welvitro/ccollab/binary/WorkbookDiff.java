/*
 * Compares two workbooks sheet by sheet. The constructor indexes each side's sheets by name in
 * workbook order; cells turns a sheet into a rectangular array of text values; diffs runs the line
 * differ over rows joined into tab-separated strings. getWorkbookDiff compares only the sheet
 * names, getWorksheetDiff colours one side's rows and cells into HTML tables, and getDifferences
 * lists the changed cells of the newer side as locators. Sheets are matched only by name, so a
 * renamed sheet counts as one sheet deleted and another added.
 */
package com.welvitro.ccollab.binary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMWorkbookDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMWorksheetDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICell;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICells;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorksheet;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;

/**
 * How two versions of a workbook (as a SpreadsheetProvider reads them) differ: the sheets added
 * and deleted, and per sheet the rows (compared by their cells' values, with ignoreEmptyCells
 * leaving the empty cells out), rendered as the web client's tables: a header row of column
 * letters and a header column of row numbers around the cells, added rows green, deleted rows red
 * and the changed cells of changed rows yellow.
 */
public class WorkbookDiff
{
    /**
     * Background colours of the rendered cells: added rows, deleted rows, and the changed cells of
     * paired rows.
     */
    private static final String ADDED = "#ddffdd";
    private static final String DELETED = "#ffdddd";
    private static final String CHANGED = "#fff5cc";

    /**
     * LinkedHashMap keeps the workbook's sheet order, which the lists of getWorkbookDiff and the
     * default sheet of getWorksheetDiff rely on; a later sheet with the same name replaces the
     * earlier one's value but keeps its position.
     */
    private final Map<String, IWorksheet> before = new LinkedHashMap<String, IWorksheet>();
    private final Map<String, IWorksheet> after = new LinkedHashMap<String, IWorksheet>();
    private final boolean ignoreEmptyCells;

    /** The diff of the workbooks (a null workbook has no sheets). */
    public WorkbookDiff( IWorkbook beforeBook, IWorkbook afterBook, boolean ignoreEmptyCells )
    {
        this.ignoreEmptyCells = ignoreEmptyCells;
        if ( beforeBook != null )
            for ( IWorksheet sheet : beforeBook.getSheets() )
                before.put( sheet.getName(), sheet );
        if ( afterBook != null )
            for ( IWorksheet sheet : afterBook.getSheets() )
                after.put( sheet.getName(), sheet );
    }

    /** The sheets of both versions and the sheets added and deleted between them. */
    public DMWorkbookDiff getWorkbookDiff()
    {
        // Example: with sheets A and B before and B and C after, added is {C} and deleted is {A}.
        final HashSet<String> added = new HashSet<String>( after.keySet() );
        added.removeAll( before.keySet() );
        final HashSet<String> deleted = new HashSet<String>( before.keySet() );
        deleted.removeAll( after.keySet() );
        return new DMWorkbookDiff( new ArrayList<String>( before.keySet() ), new ArrayList<String>( after.keySet() ), added, deleted );
    }

    /**
     * The sheet of the newer version (afterSide) or the older one compared with the other
     * version's sheet of that name; null when the side has no such sheet (none named: its first).
     */
    public DMWorksheetDiff getWorksheetDiff( String sheetName, boolean afterSide )
    {
        final Map<String, IWorksheet> sheets = afterSide ? after : before;
        // With no name given, the side's first sheet is shown; a name that the side doesn't have
        // gives null.
        final String name = sheetName != null ? sheetName : sheets.isEmpty() ? null : sheets.keySet().iterator().next();
        final IWorksheet shown = name == null ? null : sheets.get( name );
        if ( shown == null )
            return null;
        // The other side may lack the sheet; cells then gives no rows, so every row of the shown
        // side counts as added or deleted.
        final String[][] prev = cells( before.get( name ) );
        final String[][] curr = cells( after.get( name ) );
        final List<Diff> diffs = diffs( prev, curr );
        final String[][] values = afterSide ? curr : prev;
        final String[][] other = afterSide ? prev : curr;
        // The column count comes from the first row; cells makes every row the same width, so any
        // row would give the same count.
        final int numCols = columns( values );
        final String[] rowColours = new String[ values.length ];
        final int[] pairedRows = new int[ values.length ];
        Arrays.fill( pairedRows, -1 );
        for ( Diff diff : diffs )
        {
            // Each diff covers a block of deleted rows in prev and inserted rows in curr; the
            // first min(inserted, deleted) rows of the block are paired as changed rows, and the
            // rest count as added or deleted. Example: 3 rows replaced by 5 gives 3 changed rows
            // and, on the after side, 2 added rows.
            final int start = afterSide ? diff.currStartIdx : diff.prevStartIdx;
            final int count = afterSide ? diff.getLinesInserted() : diff.getLinesDeleted();
            final int pairs = Math.min( diff.getLinesInserted(), diff.getLinesDeleted() );
            for ( int i = 0; i < count; i++ )
            {
                rowColours[ start + i ] = i < pairs ? CHANGED : afterSide ? ADDED : DELETED;
                if ( i < pairs )
                    pairedRows[ start + i ] = ( afterSide ? diff.prevStartIdx : diff.currStartIdx ) + i;
            }
        }
        final StringBuilder table = new StringBuilder( "<table><tbody>" );
        // The row header begins with an empty cell for the row of column letters, so its rows line
        // up with the main table's rows.
        final StringBuilder rowHeader = new StringBuilder( "<table><tbody><tr><td></td></tr>" );
        final StringBuilder colHeader = new StringBuilder( "<table><tbody>" );
        final StringBuilder header = new StringBuilder( "<tr><td></td>" );
        for ( int col = 0; col < numCols; col++ )
            header.append( "<td>" ).append( columnName( col ) ).append( "</td>" );
        header.append( "</tr>" );
        table.append( header );
        // The column header repeats the table's first row of letters as a table of its own.
        colHeader.append( header ).append( "</tbody></table>" );
        for ( int row = 0; row < values.length; row++ )
        {
            table.append( "<tr><td>" ).append( row + 1 ).append( "</td>" );
            rowHeader.append( "<tr><td>" ).append( row + 1 ).append( "</td></tr>" );
            for ( int col = 0; col < numCols; col++ )
            {
                final String value = value( values[ row ], col );
                String colour = rowColours[ row ];
                // A cell of a changed row that equals its paired cell is left uncoloured, so only
                // the cells that differ show yellow; the check runs only for changed rows, which
                // always have a paired row, so -1 is never used as an index.
                if ( CHANGED.equals( colour ) && value.equals( value( other[ pairedRows[ row ] ], col ) ) )
                    colour = null;
                // Cell values are HTML-escaped before they go into the markup; everything around
                // them is fixed text.
                table.append( colour == null ? "<td>" : "<td style=\"background-color:" + colour + "\">" ).append( "<div><span>" )
                    .append( SafeHtmlUtils.htmlEscape( value ) ).append( "</span></div></td>" );
            }
            table.append( "</tr>" );
        }
        table.append( "</tbody></table>" );
        rowHeader.append( "</tbody></table>" );
        return new DMWorksheetDiff( name, values.length, numCols, new ArrayList<Diff>( diffs ), SafeHtmlUtils.fromTrustedString( table.toString() ),
                                    SafeHtmlUtils.fromTrustedString( rowHeader.toString() ), SafeHtmlUtils.fromTrustedString( colHeader.toString() ) );
    }

    /**
     * The differences in the newer version (sheet by sheet, by row and column), each at its cell
     * there: the changed cells of changed rows, the cells of added rows, and the first cell of the
     * row where rows were deleted.
     */
    public List<QualifiedLocator> getDifferences( int afterVersionId )
    {
        final List<QualifiedLocator> differences = new ArrayList<QualifiedLocator>();
        // Only the newer version's sheets are walked: a deleted sheet has no cell there to point
        // at, and a new sheet is compared with no rows, so all of its cells are listed.
        for ( String name : after.keySet() )
        {
            final String[][] prev = cells( before.get( name ) );
            final String[][] curr = cells( after.get( name ) );
            for ( Diff diff : diffs( prev, curr ) )
            {
                if ( diff.isDeletion() )
                    add( differences, name, Math.max( 0, Math.min( diff.currStartIdx, curr.length - 1 ) ), 0, afterVersionId );
                for ( int i = 0; i < diff.getLinesInserted(); i++ )
                {
                    final int row = diff.currStartIdx + i;
                    // Rows past the deleted count are new and list all of their cells; paired rows
                    // list only the cells whose value differs from the old row.
                    for ( int col = 0; col < curr[ row ].length; col++ )
                        if ( i >= diff.getLinesDeleted() || !value( curr[ row ], col ).equals( value( prev[ diff.prevStartIdx + i ], col ) ) )
                            add( differences, name, row, col, afterVersionId );
                }
            }
        }
        return differences;
    }

    private static void add( List<QualifiedLocator> differences, String sheet, int row, int col, int versionId )
    {
        // CellLocator takes the column before the row; the same cell serves as both the start and
        // the end of the locator.
        final CellLocator cell = new CellLocator( sheet, col, row );
        differences.add( new QualifiedLocator( cell, cell, versionId ) );
    }

    /** The rows' differences, each row compared by its values (with ignoreEmptyCells, by its values that are not empty). */
    private List<Diff> diffs( String[][] prev, String[][] curr )
    {
        // Each row becomes a single string, so the line differ compares whole rows.
        return Arrays.asList( DiffUtils.computeDifferences( rowTexts( prev ), rowTexts( curr ) ) );
    }

    private String[] rowTexts( String[][] rows )
    {
        final String[] texts = new String[ rows.length ];
        for ( int row = 0; row < rows.length; row++ )
        {
            final StringBuilder text = new StringBuilder();
            for ( String value : rows[ row ] )
                if ( !ignoreEmptyCells || !value.isEmpty() )
                    text.append( value ).append( '\t' );
            texts[ row ] = text.toString();
        }
        return texts;
    }

    /** The values of the sheet's cells, by row and column, up to its last cell with data (none without a sheet). */
    private static String[][] cells( IWorksheet sheet )
    {
        if ( sheet == null )
            return new String[ 0 ][];
        final ICells cells = sheet.getCells();
        // Sized by the last row and column with data, so every row has the same width.
        final String[][] values = new String[ cells.getMaxDataRow() + 1 ][ cells.getMaxDataColumn() + 1 ];
        for ( int row = 0; row < values.length; row++ )
            for ( int col = 0; col < values[ row ].length; col++ )
            {
                final ICell cell = cells.checkCell( row, col );
                // checkCell answers null for a cell that doesn't exist; a missing cell and a null
                // value both become empty text.
                values[ row ][ col ] = cell == null || cell.getStringValue() == null ? "" : cell.getStringValue();
            }
        return values;
    }

    private static int columns( String[][] values )
    {
        return values.length == 0 ? 0 : values[ 0 ].length;
    }

    private static String value( String[] row, int col )
    {
        // Columns past the end of the row read as empty, so rows of different widths can be
        // compared.
        return col < row.length ? row[ col ] : "";
    }

    /** The column's letters: A to Z, then AA, AB, ... */
    private static String columnName( int col )
    {
        final StringBuilder name = new StringBuilder();
        // Bijective base 26: subtracting one before each step maps 1 to A and 26 to Z. Example:
        // col 27 gives n = 28, so (28-1)%26 = 1 gives B; then n = 27/26 = 1 gives A in front, for
        // AB.
        for ( int n = col + 1; n > 0; n = ( n - 1 ) / 26 )
            name.insert( 0, (char) ( 'A' + ( n - 1 ) % 26 ) );
        return name.toString();
    }
}
