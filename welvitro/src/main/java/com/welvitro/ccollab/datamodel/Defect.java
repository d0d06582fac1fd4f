/*
 * Models one defect row. A new defect is built from its conversation and creator in state OPEN,
 * and its first write inserts the conversation's review, version, locator type and line into the
 * row. A loaded defect is read from a cursor whose columns follow COLUMNS and carries no
 * conversation object. State and text changes go through the engine's save mechanism, and write
 * either updates the few mutable columns of a stored row or inserts and takes the generated id.
 * Custom field values are reached through MetaDataObject under the category AdminDefectFields.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * A defect found in a conversation (table defect): its text and state (stored as
 * DefectState.getCode), open when created, and the name it is tracked under outside while in
 * state EXTERNAL; the row also holds the conversation's review, version and location, which the
 * reports read.
 */
public class Defect extends VersionLocatableEngineObjectBase
{
    /**
     * The reading constructor takes these by position (1 id, 2 conversation, 3 creator, 4 creation
     * date, 5 state, 6 text, 7 external name), so reordering them means changing the indices
     * there; the d. alias must match the FROM clause the engine pairs with them.
     */
    static final String COLUMNS = "d.defect_id, d.defect_conversationid, d.defect_userid, d.defect_createdon, d.defect_state, d.defect_text, "
                                  + "d.defect_externalname";

    /**
     * Null until the first insert fills it from the generated key; write tests it for null to
     * choose between insert and update.
     */
    private Integer id;
    private DefectState state;
    /** The conversation of a defect not written yet, whose review, version and location the row repeats. */
    private Conversation conversation;

    Defect( Engine engine, Conversation conversation, User creator, String text )
    {
        // The creation date is taken at construction on the server's clock, not when the row is
        // finally written.
        super( engine, conversation.getId(), creator.getId(), new Date(), text );
        this.state = DefectState.OPEN;
        // Kept only so the first insert can copy the conversation's review, version and place into
        // the row; a defect read from the database leaves it null.
        this.conversation = conversation;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Defect( Engine engine, ResultSet rs ) throws SQLException
    {
        // Column 4 is read with the UTC calendar, so the stored timestamp is taken as UTC rather
        // than in the server's time zone.
        super( engine, rs.getInt( 2 ), rs.getInt( 3 ), UserData.toDate( rs.getTimestamp( 4, DatabaseEngineImplementation.utcCalendar() ) ),
               rs.getString( 6 ) );
        this.id = rs.getInt( 1 );
        // Only the first character of the stored state is used; a value that matches no
        // DefectState code makes getState throw.
        this.state = getState( rs.getString( 5 ).charAt( 0 ) );
        this.externalName = rs.getString( 7 );
    }

    /** The state stored as the code (DefectState.getCode). */
    public static DefectState getState( Character code )
    {
        // Linear search over the enum; Character.equals compares values, so a boxed code from any
        // source matches the state's code.
        for ( DefectState state : DefectState.values() )
            if ( state.getCode().equals( code ) )
                return state;
        // An unmatched code throws instead of returning null, so a defect is never built without a
        // state.
        throw new DataModelException( "Unknown defect state code " + code, null );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public DefectState getState()
    {
        return state;
    }

    /** The name users know the defect by: "D" and its id. */
    public String getName()
    {
        // Built from the id alone, e.g. id 17 gives "D17"; before the first write the id is null
        // and the concatenation yields "Dnull".
        return "D" + id;
    }

    /** Changes the state and saves it (see Workflow.changeDefectState); a defect no longer tracked outside loses its outside name. */
    void setState( DefectState newState )
    {
        state = newState;
        // Leaving EXTERNAL drops the outside name so a later return to EXTERNAL does not carry a
        // stale one; moving to EXTERNAL keeps whatever setExternalName stored.
        if ( newState != DefectState.EXTERNAL )
            externalName = null;
        // Follows the engine's save mode: with immediate mode off the change reaches the row only
        // on saveAll or a successful close.
        save();
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // A stored defect only updates state, text and external name; its conversation, creator,
        // date and place stay as first inserted.
        if ( id != null )
        {
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE defect SET defect_state = ?, defect_text = ?, defect_externalname = ? WHERE defect_id = ?" ) )
            {
                // The state is written as its one-character code in text form, the same form the
                // reading constructor decodes.
                update.setString( 1, String.valueOf( state.getCode() ) );
                update.setString( 2, text );
                update.setString( 3, externalName );
                update.setInt( 4, id );
                update.executeUpdate();
            }
            return;
        }
        // The insert writes no external name, so a new defect's column starts empty; any name set
        // before the first write reaches the row only through a later update.
        try ( PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO defect (defect_reviewid, defect_versionid, defect_conversationid, defect_locatortype, defect_linenumber, defect_userid, "
            + "defect_createdon, defect_state, defect_text) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            insert.setInt( 1, conversation.getReviewId() );
            // setObject with Types.INTEGER lets a null version id (a conversation about the review
            // overall) be stored as NULL, which setInt cannot express.
            insert.setObject( 2, conversation.getVersionId(), Types.INTEGER );
            insert.setInt( 3, conversationId );
            insert.setString( 4, String.valueOf( conversation.getLocatorType().getCode() ) );
            // For coordinate and cell conversations this value is the id of the stored page
            // coordinate or spreadsheet cell, since the conversation keeps that id in its line.
            insert.setInt( 5, conversation.getLine() );
            insert.setInt( 6, creatorId );
            // Written through UserData.setTimestamp, the counterpart of the UTC read in the
            // reading constructor.
            UserData.setTimestamp( insert, 7, creationDate );
            insert.setString( 8, String.valueOf( state.getCode() ) );
            insert.setString( 9, text );
            insert.executeUpdate();
            // The driver returns the new defect_id because the statement asked for
            // RETURN_GENERATED_KEYS; only after this do getId and getName give real values.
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
        // A defect not yet written has no id, so it is described by its conversation instead, e.g.
        // "defect in conversation 5" rather than "defect 42".
        return "defect " + ( id != null ? id : "in conversation " + conversationId );
    }

    /** Whether the defect is in the state FIXED. */
    public boolean isMarkedFixed()
    {
        return state == DefectState.FIXED;
    }

    /** The values of the defect's custom fields (category AdminDefectFields). */
    public MetaDataObject getUserDefinedFields()
    {
        return MetaDataObject.createFromCategory( getEngine(), "AdminDefectFields", this );
    }

    /** The defect's custom field values as text: a "title: value" line for each field that has a value. */
    public String getUserDefinedFieldsSummary()
    {
        // The values are looked up anew on each call, so the summary shows what the MetaDataObject
        // finds at that moment.
        final MetaDataObject values = getUserDefinedFields();
        final StringBuilder summary = new StringBuilder();
        for ( String key : values.getKeys() )
        {
            // Multi-valued fields are joined with ", "; a null result marks a field with no value,
            // which is left out of the summary.
            final String value = values.getDisplayString( key, null, ", " );
            // Lines are separated by a newline with none at the end, e.g. Severity Major and Type
            // Logic give "Severity: Major\nType: Logic"; with no values at all the result is the
            // empty string.
            if ( value != null )
                summary.append( summary.length() == 0 ? "" : "\n" ).append( key ).append( ": " ).append( value );
        }
        return summary.toString();
    }
    /** The name of the issue that tracks the defect outside (state EXTERNAL), null for none. */
    private String externalName;

    /** Whether the defect is tracked outside (state EXTERNAL). */
    public boolean isMarkedExternal()
    {
        return state == DefectState.EXTERNAL;
    }

    /** The name of the issue that tracks the defect outside, null when it is not tracked outside. */
    public String getExternalName()
    {
        return externalName;
    }

    /** Sets the name of the outside issue (null: none); saved with the state (see Workflow.markDefectExternal). */
    void setExternalName( String externalName )
    {
        // Only sets the field; nothing is written until setState or another save writes the row,
        // whose update then includes the name.
        this.externalName = externalName;
    }

    /** Replaces the text and saves it (see Workflow.updateDefect). */
    void setText( String newText )
    {
        // Saved according to the engine's save mode, like setState.
        text = newText;
        save();
    }

    /** The chosen item of the defect's custom field Severity (one of the default defect fields), null if none. */
    public com.welvitro.ccollab.datamodel.client.IDropDownItem getSeverity()
    {
        return getDefaultFieldItem( "Severity" );
    }

    /** The chosen item of the defect's custom field Type (one of the default defect fields), null if none. */
    public com.welvitro.ccollab.datamodel.client.IDropDownItem getType()
    {
        return getDefaultFieldItem( "Type" );
    }

    /** The chosen item of the active selection field with the title, null when there is no such field or no choice. */
    private com.welvitro.ccollab.datamodel.client.IDropDownItem getDefaultFieldItem( String title )
    {
        final MetaDataObject values = getUserDefinedFields();
        // getField is checked first so a missing field gives null instead of asking getSelectItem
        // about a title that does not exist.
        return values.getField( title ) == null ? null : values.getSelectItem( title );
    }

    /**
     * The default values of the custom fields that the defects of the review have (the same
     * fields, in the same order, as getUserDefinedFields), e.g. for the columns of a defect log.
     */
    public static MetaDataObject getUserDefinedFieldDefaults( Review review )
    {
        // Only the review's engine is used; the null target asks for the category's fields without
        // any object's values, so every review gets the same list.
        return MetaDataObject.createFromCategory( review.getEngine(), "AdminDefectFields", null );
    }
}
