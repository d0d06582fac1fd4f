/*
 * Holds one pin position on a page of a document version and stores it as a new row of table
 * pagecoordinate. An object is built either from its values, with no id yet, or from a query row
 * whose columns follow COLUMNS. write inserts the row once and keeps the generated key as the id.
 * After that, write does nothing, because every field but the id is final. getVersion loads the
 * linked Version through the engine by the stored version id.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * A point on a page of a document version (table pagecoordinate) with the number of the pin
 * shown there; conversations at a coordinate refer to it by id.
 */
public class PageCoordinate extends EngineObjectBase
{
    /**
     * The reading constructor takes columns by position 1 to 6 in this order, so a query must
     * select them exactly like this and alias the table as p.
     */
    static final String COLUMNS = "p.pagecoordinate_id, p.pagecoordinate_versionid, p.pagecoordinate_page, p.pagecoordinate_x, p.pagecoordinate_y, "
                                  + "p.pagecoordinate_pinnumber";

    /**
     * Null until write stores the generated key; the other fields are final and never change.
     */
    private Integer id;
    private final Integer versionId;
    private final int page;
    private final int x;
    private final int y;
    private final int pinNumber;

    /**
     * Creates a coordinate that has no id yet; it gets one only when write runs.
     */
    PageCoordinate( Engine engine, Integer versionId, int page, int x, int y, int pinNumber )
    {
        super( engine );
        this.versionId = versionId;
        this.page = page;
        this.x = x;
        this.y = y;
        this.pinNumber = pinNumber;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    PageCoordinate( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        // getInt returns 0 for SQL NULL, so wasNull is checked right after it to tell "no version"
        // apart from a version id of 0.
        final int version = rs.getInt( 2 );
        this.versionId = rs.wasNull() ? null : version;
        this.page = rs.getInt( 3 );
        this.x = rs.getInt( 4 );
        this.y = rs.getInt( 5 );
        this.pinNumber = rs.getInt( 6 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public int getPage()
    {
        return page;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getPinNumber()
    {
        return pinNumber;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // A row that already has an id is never written again: there is nothing that could have
        // changed, so a second write is a no-op.
        if ( id != null )
            return;
        try ( PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO pagecoordinate (pagecoordinate_versionid, pagecoordinate_page, pagecoordinate_x, pagecoordinate_y, pagecoordinate_pinnumber) "
            + "VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            // A missing version is stored as SQL NULL, which the reading constructor turns back
            // into null.
            if ( versionId == null )
                insert.setNull( 1, Types.INTEGER );
            else
                insert.setInt( 1, versionId );
            insert.setInt( 2, page );
            insert.setInt( 3, x );
            insert.setInt( 4, y );
            insert.setInt( 5, pinNumber );
            insert.executeUpdate();
            // The generated key becomes the id, so later writes do nothing and toString shows the
            // id instead of the position.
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
        // Example: an unsaved pin on page 3 at x 10, y 20 prints "page coordinate 3[10,20]"; once
        // saved as id 42 it prints "page coordinate 42".
        return "page coordinate " + ( id != null ? id : page + "[" + x + "," + y + "]" );
    }

    /** The version of the document the point is on, null when none. */
    public Version getVersion()
    {
        return getEngine().loadEngineObjectById( Version.class, versionId );
    }
}
