/*
 * Represents one cell position of a spreadsheet; the cell is stored once and then only referred to
 * by id. A cell is either built from its coordinates and inserted on its first write, or read back
 * from a row selected with COLUMNS. Its sheet, row and column never change afterwards.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A cell of a spreadsheet version (table spreadsheetcell): its sheet's name, row and column;
 * conversations at a cell refer to it by id.
 */
public class SpreadsheetCell extends EngineObjectBase
{
    /**
     * The columns carry the table alias s, so a query using this list must alias spreadsheetcell
     * as s. Their order matches the indexes the ResultSet constructor reads.
     */
    static final String COLUMNS = "s.spreadsheetcell_id, s.spreadsheetcell_sheet, s.spreadsheetcell_row, s.spreadsheetcell_column";

    private Integer id;
    private final String sheet;
    private final int row;
    private final int column;

    SpreadsheetCell( Engine engine, String sheet, int row, int column )
    {
        super( engine );
        this.sheet = sheet;
        this.row = row;
        this.column = column;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    SpreadsheetCell( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.sheet = rs.getString( 2 );
        this.row = rs.getInt( 3 );
        this.column = rs.getInt( 4 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public String getSheet()
    {
        return sheet;
    }

    public int getRow()
    {
        return row;
    }

    public int getColumn()
    {
        return column;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // A stored cell has nothing to update because its coordinates are final, so only the first
        // write inserts.
        if ( id != null )
            return;
        try ( PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO spreadsheetcell (spreadsheetcell_sheet, spreadsheetcell_row, spreadsheetcell_column) VALUES (?, ?, ?)",
            Statement.RETURN_GENERATED_KEYS ) )
        {
            insert.setString( 1, sheet );
            insert.setInt( 2, row );
            insert.setInt( 3, column );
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
        // Before the cell is saved it is shown by position; for example, sheet "Data", row 3,
        // column 4 gives "spreadsheet cell Data!3:4". Once saved, it is shown by its id.
        return "spreadsheet cell " + ( id != null ? id : sheet + "!" + row + ":" + column );
    }
}
