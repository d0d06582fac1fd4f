/*
 * Represents one selectable entry of a selection custom field and persists it in table
 * metadataselectitem. Rows are read by the ResultSet constructor in the order COLUMNS gives, and
 * new items are built by the other constructor. write inserts an item that has no id yet and
 * records the generated key; afterwards it updates the title, position and active flag. Until the
 * item is stored its id is null, so its drop-down value is the empty string. The help text travels
 * in the metadataselectitem_value column.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * An item of a selection custom field (table metadataselectitem): its title, an optional help
 * text, its position, and whether it is still offered. As a drop-down item its value is its id,
 * which is what the field's values store.
 */
public class MetaDataSelectItem extends EngineObjectBase implements IDropDownItem
{
    /**
     * The column order here must match the indexes read by the ResultSet constructor (id 1 through
     * active 6); queries alias the table as i.
     */
    static final String COLUMNS = "i.metadataselectitem_id, i.metadataselectitem_fieldid, i.metadataselectitem_title, "
                                  + "i.metadataselectitem_value, i.metadataselectitem_sequencenumber, i.metadataselectitem_active";

    /**
     * Null until write inserts the row or after delete; getValue and write both branch on it.
     */
    private Integer id;
    private final int fieldId;
    private final String title;
    private final String helpText;
    /**
     * The item's place among the field's items; recomputeDropDownItems sets it to the 1-based
     * index of its title in the edited list.
     */
    private int sequenceNumber;
    /**
     * New items start offered; retiring sets this false instead of removing the row, so values
     * that chose the item still resolve.
     */
    private boolean active = true;

    MetaDataSelectItem( Engine engine, int fieldId, String title, String helpText, int sequenceNumber )
    {
        super( engine );
        this.fieldId = fieldId;
        this.title = title;
        this.helpText = helpText;
        this.sequenceNumber = sequenceNumber;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    MetaDataSelectItem( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.fieldId = rs.getInt( 2 );
        this.title = rs.getString( 3 );
        // Column 4 is metadataselectitem_value, which holds the help text (write stores helpText
        // there on insert).
        this.helpText = rs.getString( 4 );
        this.sequenceNumber = rs.getInt( 5 );
        // Only the CHAR_Y letter means active; any other value, including SQL NULL, reads as
        // retired.
        this.active = Engine.CHAR_Y.toString().equals( rs.getString( 6 ) );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    int getSequenceNumber()
    {
        return sequenceNumber;
    }

    void setSequenceNumber( int sequenceNumber )
    {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean isActive()
    {
        return active;
    }

    void setActive( boolean active )
    {
        this.active = active;
    }

    /** The item's id, as the field's values store it. */
    @Override
    public String getValue()
    {
        return id == null ? "" : id.toString();
    }

    @Override
    public String getDisplayName()
    {
        return title;
    }

    @Override
    public String getHelpText()
    {
        // An empty stored help text is reported as null, so callers only have to check for null.
        return helpText == null || helpText.isEmpty() ? null : helpText;
    }

    /** Removes the item from the store at once; values that chose it lose it. */
    public void delete()
    {
        // An item that was never stored has nothing to remove, so the engine is only called when
        // an id exists.
        if ( id != null )
            getEngine().metaDataSelectItemDelete( this );
        // Clearing the id makes getValue return the empty string, so the deleted item no longer
        // matches any stored value.
        id = null;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // No id means the row does not exist yet, so the item is inserted and the generated key
        // becomes its id.
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO metadataselectitem (metadataselectitem_fieldid, metadataselectitem_title, metadataselectitem_value, "
                + "metadataselectitem_sequencenumber, metadataselectitem_active) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setInt( 1, fieldId );
                insert.setString( 2, title );
                insert.setString( 3, helpText );
                insert.setInt( 4, sequenceNumber );
                insert.setString( 5, ( active ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    // The insert creates exactly one row, so the first generated key is the new
                    // id.
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            // The help text and field id are final and only written on insert, so the update sets
            // just the mutable columns.
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE metadataselectitem SET metadataselectitem_title = ?, metadataselectitem_sequencenumber = ?, metadataselectitem_active = ? "
                + "WHERE metadataselectitem_id = ?" ) )
            {
                update.setString( 1, title );
                update.setInt( 2, sequenceNumber );
                update.setString( 3, ( active ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                update.setInt( 4, id );
                update.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        return title;
    }
}
