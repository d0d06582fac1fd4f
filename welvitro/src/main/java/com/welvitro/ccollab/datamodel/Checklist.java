/*
 * Holds a checklist row and its set of custom fields. Each setter changes the value in memory and
 * then calls save. New field assignments are staged in changedFieldIds and replace the
 * checklistfield rows only when write runs; until then, getMetaDataFieldDescriptions answers from
 * the staged ids. write first inserts or updates the checklist row, so that a new checklist has an
 * id before its field rows are written.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A checklist (table checklist) that review templates add to their reviews: its title, its
 * description, whether it is enabled (offered to templates), and the checklist custom fields
 * (category "AdminChecklistFields") each of its items has in a review (table checklistfield). Its
 * items are kept by Engine.getItemsForChecklist and setItemsForChecklist. Changes are saved
 * following the engine's save mode.
 */
public class Checklist extends EngineObjectBase
{
    /**
     * The column order must match the positional reads of the ResultSet constructor, with alias c.
     */
    static final String COLUMNS = "c.checklist_id, c.checklist_title, c.checklist_description, c.checklist_enabled";

    private Integer id;
    private String title;
    private String description;
    private boolean enabled;
    /** The ids of the custom fields set since the last write, null when unchanged. */
    private List<Integer> changedFieldIds;

    Checklist( Engine engine, String title, String description )
    {
        super( engine );
        this.title = title;
        // The description is never null: a null is stored as an empty string.
        this.description = description == null ? "" : description;
        // A new checklist starts enabled.
        this.enabled = true;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Checklist( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.title = rs.getString( 2 );
        // Reads column 3 twice, so that a NULL description becomes "".
        this.description = rs.getString( 3 ) == null ? "" : rs.getString( 3 );
        // The checklist is enabled only when the stored value equals Engine.CHAR_Y as a string;
        // any other value, NULL included, reads as disabled.
        this.enabled = Engine.CHAR_Y.toString().equals( rs.getString( 4 ) );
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

    public void setTitle( String title )
    {
        this.title = title;
        save();
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description == null ? "" : description;
        save();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
        save();
    }

    /** The checklist's custom fields by position, only the active ones when activeOnly. */
    public List<MetaDataDescription> getMetaDataFieldDescriptions( boolean activeOnly )
    {
        final List<MetaDataDescription> fields = new ArrayList<MetaDataDescription>();
        // While fields are staged, the engine's fields of the category are filtered down to the
        // staged ids. The result therefore follows the engine's order, not the order given to the
        // setter, and activeOnly applies through the engine query.
        if ( changedFieldIds != null )
        {
            for ( MetaDataDescription field : getEngine().metaDataDescriptionsForCategory( "AdminChecklistFields", activeOnly ) )
                if ( changedFieldIds.contains( field.getId() ) )
                    fields.add( field );
            return fields;
        }
        // A checklist that was never written and has nothing staged has no fields.
        if ( id == null )
            return fields;
        return getEngine().metaDataDescriptionsOfChecklist( id, activeOnly );
    }

    /** Makes the fields the checklist's custom fields. */
    public void setMetaDataFieldDescriptions( List<MetaDataDescription> fields )
    {
        final List<Integer> ids = new ArrayList<Integer>();
        for ( MetaDataDescription field : fields )
        {
            // A field not stored yet is saved at once, so that it has an id to stage.
            if ( field.getId() == null )
                field.save( true );
            // Duplicates are dropped while keeping first-seen order; for example, ids 5, 5, 8 are
            // staged as 5, 8.
            if ( !ids.contains( field.getId() ) )
                ids.add( field.getId() );
        }
        // Replaces the whole staged set; an empty list stages removing every field on the next
        // write.
        changedFieldIds = ids;
        save();
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO checklist (checklist_title, checklist_description, checklist_enabled) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setString( 1, title );
                insert.setString( 2, description );
                // enabled is stored as the string of CHAR_Y or CHAR_N, the form the ResultSet
                // constructor reads back.
                insert.setString( 3, ( enabled ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE checklist SET checklist_title = ?, checklist_description = ?, checklist_enabled = ? WHERE checklist_id = ?" ) )
            {
                update.setString( 1, title );
                update.setString( 2, description );
                update.setString( 3, ( enabled ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                update.setInt( 4, id );
                update.executeUpdate();
            }
        }
        // Runs after the insert or update, so id is set even for a new checklist. Deleting and
        // then inserting replaces the whole set of rows.
        if ( changedFieldIds != null )
        {
            try ( PreparedStatement delete = connection.prepareStatement( "DELETE FROM checklistfield WHERE checklistfield_checklistid = ?" ) )
            {
                delete.setInt( 1, id );
                delete.executeUpdate();
            }
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO checklistfield (checklistfield_checklistid, checklistfield_fieldid) VALUES (?, ?)" ) )
            {
                for ( Integer fieldId : changedFieldIds )
                {
                    insert.setInt( 1, id );
                    insert.setInt( 2, fieldId );
                    insert.executeUpdate();
                }
            }
            // Cleared only after every row is inserted; if a statement throws, the ids stay staged
            // and the next write repeats the whole replacement.
            changedFieldIds = null;
        }
    }

    @Override
    public String toString()
    {
        return "checklist " + ( id != null ? id : "(new)" ) + " (" + title + ")";
    }
}
