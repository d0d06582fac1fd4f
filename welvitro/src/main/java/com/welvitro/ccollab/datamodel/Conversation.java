/*
 * Holds one conversation row, written once and never updated. Its location is stored flat as a
 * locator type code, an integer and a label. getLocator rebuilds the client-side locator from
 * these, and loads a page coordinate or spreadsheet cell through the engine when the integer is
 * such an id. versionId is null for a conversation about the review overall, and it is kept as SQL
 * NULL in the table.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;

/**
 * The comments and defects at one place of a review (table conversation): the review overall, or
 * a version (versionId) at a location. The location is stored as its type with a line: the line
 * number, or the id of the page coordinate or spreadsheet cell; a label's text has a column of
 * its own.
 */
public class Conversation extends EngineObjectBase
{
    /**
     * Column order matches the positional reads of the ResultSet constructor, with alias n.
     */
    static final String COLUMNS = "n.conversation_id, n.conversation_reviewid, n.conversation_versionid, n.conversation_locatortype, "
                                  + "n.conversation_line, n.conversation_label";

    private Integer id;
    private final int reviewId;
    private final Integer versionId;
    private final LocatorType locatorType;
    /**
     * Its meaning depends on locatorType: a line number for LINE, the PageCoordinate id for
     * COORDINATE, or the SpreadsheetCell id for CELL.
     */
    private final int line;
    /**
     * Used only by LABEL locators.
     */
    private final String label;

    Conversation( Engine engine, int reviewId, Integer versionId, LocatorType locatorType, int line, String label )
    {
        super( engine );
        this.reviewId = reviewId;
        this.versionId = versionId;
        this.locatorType = locatorType;
        this.line = line;
        this.label = label;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Conversation( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.reviewId = rs.getInt( 2 );
        final int version = rs.getInt( 3 );
        // getInt returns 0 for SQL NULL, so wasNull must be checked right after it to tell an
        // overall conversation (null) from a stored number.
        this.versionId = rs.wasNull() ? null : version;
        // The type comes from the first character of the stored code, the one write stores with
        // getCode.
        this.locatorType = LocatorType.getFromCode( rs.getString( 4 ).charAt( 0 ) );
        this.line = rs.getInt( 5 );
        this.label = rs.getString( 6 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public int getReviewId()
    {
        return reviewId;
    }

    /** The version the conversation is about, null for the review overall. */
    public Integer getVersionId()
    {
        return versionId;
    }

    LocatorType getLocatorType()
    {
        return locatorType;
    }

    /** The line number, or the id of the page coordinate or spreadsheet cell (0 for other locations). */
    int getLine()
    {
        return line;
    }

    /** The location in the version (OverallLocator for the whole version or review). */
    public ILocator getLocator()
    {
        // A new locator is built on every call, and COORDINATE and CELL query the engine each
        // time.
        switch ( locatorType )
        {
            case LINE:
                return new LineLocator( line );
            case COORDINATE:
            {
                final PageCoordinate coordinate = getEngine().loadEngineObjectById( PageCoordinate.class, line );
                final CoordinateLocator locator = new CoordinateLocator( coordinate.getPage(), coordinate.getX(), coordinate.getY(),
                                                                         coordinate.getPinNumber() );
                // The locator carries the coordinate's row id, so it refers back to the stored
                // coordinate.
                locator.setId( line );
                return locator;
            }
            case CELL:
            {
                final SpreadsheetCell cell = getEngine().loadEngineObjectById( SpreadsheetCell.class, line );
                // The cell locator is built from the sheet, column and row, and no id is set on
                // it.
                return new CellLocator( cell.getSheet(), cell.getColumn(), cell.getRow() );
            }
            case LABEL:
                return new LabelLocator( label );
            case ANNOTATION:
                return AnnotationLocator.INSTANCE;
            // Any locator type not listed above falls back to the overall locator.
            default:
                return OverallLocator.INSTANCE;
        }
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Written once only; every field but id is final, so there is nothing to update.
        if ( id != null )
            return;
        try ( PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO conversation (conversation_reviewid, conversation_versionid, conversation_locatortype, conversation_line, "
            + "conversation_label) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            insert.setInt( 1, reviewId );
            if ( versionId == null )
                insert.setNull( 2, Types.INTEGER );
            else
                insert.setInt( 2, versionId );
            // The type is stored as its one-character code, which LocatorType.getFromCode reads
            // back.
            insert.setString( 3, String.valueOf( locatorType.getCode() ) );
            insert.setInt( 4, line );
            insert.setString( 5, label );
            insert.executeUpdate();
            try ( ResultSet keys = insert.getGeneratedKeys() )
            {
                keys.next();
                id = keys.getInt( 1 );
            }
        }
    }

    @Override
    public String toString()
    {
        return "conversation " + ( id != null ? id : "of review " + reviewId );
    }
}
