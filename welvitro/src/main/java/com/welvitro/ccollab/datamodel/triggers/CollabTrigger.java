/*
 * Holds the program run on one server event, stored as a row of table collabtrigger keyed by the
 * event's sequence number. loadSystemTriggers reads one trigger per Event, an empty one when no
 * row exists, and save replaces the event's row with the current executable and arguments. The
 * event and its number are fixed; only the executable and arguments change through the setters,
 * and nothing is written until save is called. SQL errors surface as DataModelException carrying
 * the driver's message.
 */
package com.welvitro.ccollab.datamodel.triggers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;

/**
 * The program the server runs on one of its events (table collabtrigger): its executable and the
 * arguments, in which DataModelStringReplacements' variables stand for the event's data.
 */
public class CollabTrigger
{
    /** The events that run a trigger; the number is the trigger's sequence number. */
    public enum Event
    {
        /**
         * The number is the collabtrigger_sequence value of the event's row, so changing it leaves
         * rows saved under the old number unread.
         */
        REVIEW_DELETED( 1, "Review Deleted", "Runs when a review has been deleted." );

        private final int sequenceNumber;
        private final String title;
        private final String description;

        Event( int sequenceNumber, String title, String description )
        {
            this.sequenceNumber = sequenceNumber;
            this.title = title;
            this.description = description;
        }
    }

    private final Event event;
    private String executable;
    private String arguments;

    /**
     * Package-private, so outside this package triggers are only obtained from loadSystemTriggers.
     */
    CollabTrigger( Event event, String executable, String arguments )
    {
        this.event = event;
        this.executable = executable;
        this.arguments = arguments;
    }

    /** The trigger of each event, in the order of the events; events without a saved trigger get an empty one. */
    public static CollabTrigger[] loadSystemTriggers( Engine engine )
    {
        final Event[] events = Event.values();
        final CollabTrigger[] triggers = new CollabTrigger[events.length];
        // The connection belongs to the engine and stays open; only statements and result sets are
        // closed here.
        final Connection connection = engine.getImplData().getConnection();
        // One prepared query is reused for every event, with a new parameter each time.
        try ( PreparedStatement query = connection.prepareStatement(
            "SELECT collabtrigger_executable, collabtrigger_arguments FROM collabtrigger WHERE collabtrigger_sequence = ?" ) )
        {
            for ( int i = 0; i < events.length; i++ )
            {
                query.setInt( 1, events[i].sequenceNumber );
                try ( ResultSet rs = query.executeQuery() )
                {
                    // Only the first matching row is read; an event without a row gets null
                    // executable and arguments, which isEmpty reports as no program.
                    triggers[i] = rs.next() ? new CollabTrigger( events[i], rs.getString( 1 ), rs.getString( 2 ) )
                                            : new CollabTrigger( events[i], null, null );
                }
            }
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not read the triggers: " + e.getMessage(), e );
        }
        return triggers;
    }

    public Event getEvent()
    {
        return event;
    }

    public int getSequenceNumber()
    {
        return event.sequenceNumber;
    }

    public String getTitle()
    {
        return event.title;
    }

    public String getDescription()
    {
        return event.description;
    }

    /** The path of the program, null or "" for none. */
    public String getExecutable()
    {
        return executable;
    }

    public void setExecutable( String executable )
    {
        this.executable = executable;
    }

    /** The program's arguments, separated by spaces ("..." keeps spaces in one), null for none. */
    public String getArguments()
    {
        return arguments;
    }

    public void setArguments( String arguments )
    {
        this.arguments = arguments;
    }

    /** Whether no program is set: the event runs nothing. */
    public boolean isEmpty()
    {
        // Blank text counts as empty too, e.g. "  ".
        return executable == null || executable.trim().isEmpty();
    }

    /** Writes the trigger at once. */
    public void save( Engine engine )
    {
        final Connection connection = engine.getImplData().getConnection();
        try
        {
            // Deleting first and then inserting leaves the one row written here whether or not a
            // row existed before; an empty trigger is saved as a row with null or blank values.
            try ( PreparedStatement delete = connection.prepareStatement( "DELETE FROM collabtrigger WHERE collabtrigger_sequence = ?" ) )
            {
                delete.setInt( 1, event.sequenceNumber );
                delete.executeUpdate();
            }
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO collabtrigger (collabtrigger_sequence, collabtrigger_executable, collabtrigger_arguments) VALUES (?, ?, ?)" ) )
            {
                insert.setInt( 1, event.sequenceNumber );
                insert.setString( 2, executable );
                insert.setString( 3, arguments );
                insert.executeUpdate();
            }
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not save the trigger " + event.title + ": " + e.getMessage(), e );
        }
    }
}
