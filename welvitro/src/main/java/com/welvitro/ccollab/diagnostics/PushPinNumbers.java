/*
 * Reads every row of pagecoordinate in id order into Pin objects and finds each version's highest
 * positive number. It then walks the pins again and asks the subclass, through needsNumber, which
 * ones get a new number. A pin that needs one receives its version's highest plus one, written to
 * the database at once, and the highest is raised so that the next pin gets the number after it.
 * One summary finding counts the pins and the renumbered ones, as WARNING when any changed. A
 * missing table is reported as SUCCESS and an SQLException as FAILURE.
 */
package com.welvitro.ccollab.diagnostics;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The pins on document pages (table pagecoordinate) numbered anew where they need it: a version's
 * pins are numbered 1, 2, ... and a pin gets the number after the version's highest. Which pins
 * need a number the two diagnostics that use it decide.
 */
abstract class PushPinNumbers implements IDiagnostic
{
    /** One pin: its id, version, place and number. */
    static final class Pin
    {
        final int id;
        /**
         * Null when the row's version column is SQL NULL; such pins are read but never renumbered.
         */
        final Integer versionId;
        /**
         * Page, x and y joined with slashes, e.g. "1/10/10"; two pins are at the same place when
         * these strings are equal.
         */
        final String place;
        final int number;

        Pin( int id, Integer versionId, String place, int number )
        {
            this.id = id;
            this.versionId = versionId;
            this.place = place;
            this.number = number;
        }
    }

    /** Whether the pin needs a new number; the pins of its version read so far are given (by number). */
    abstract boolean needsNumber( Pin pin, Map<Integer, Pin> numberedOfVersion );

    public void run( IDiagnosticRunner runner, IProgressMonitor monitor )
    {
        final Connection connection = runner.getEngine().getImplData().getConnection();
        try
        {
            // Without the table there is nothing to number, so the run ends with a SUCCESS finding
            // before any progress is begun.
            if ( !DatabaseIntegrityDiagnostic.tableExists( connection, "pagecoordinate" ) )
            {
                runner.registerDiagnosticCompletion( "Pins on document pages", IDiagnosticRunner.Result.SUCCESS, "the database holds none" );
                return;
            }
            final List<Pin> pins = new ArrayList<Pin>();
            try ( Statement statement = connection.createStatement();
                  ResultSet rs = statement.executeQuery( "SELECT pagecoordinate_id, pagecoordinate_versionid, pagecoordinate_page, pagecoordinate_x, "
                                                         + "pagecoordinate_y, pagecoordinate_pinnumber FROM pagecoordinate ORDER BY pagecoordinate_id" ) )
            {
                while ( rs.next() )
                {
                    final int version = rs.getInt( 2 );
                    // getInt gives 0 for NULL, so wasNull is needed to tell a missing version from
                    // version 0.
                    final Integer versionId = rs.wasNull() ? null : version;
                    pins.add( new Pin( rs.getInt( 1 ), versionId, rs.getInt( 3 ) + "/" + rs.getInt( 4 ) + "/" + rs.getInt( 5 ), rs.getInt( 6 ) ) );
                }
            }
            monitor.beginTask( getTitle(), pins.size() );
            final Map<Integer, Integer> highest = new HashMap<Integer, Integer>();
            // The highest is taken over all pins before any is renumbered, so new numbers also
            // stay above those of pins read later: in a version whose pins are numbered 1, 0, 3,
            // the unnumbered pin gets 4, not 2.
            for ( Pin pin : pins )
                if ( pin.versionId != null && pin.number > 0 )
                    highest.put( pin.versionId, Math.max( pin.number, highest.containsKey( pin.versionId ) ? highest.get( pin.versionId ) : 0 ) );
            // For each version, the pins seen so far, by number; the subclasses compare each new
            // pin against these.
            final Map<Integer, Map<Integer, Pin>> numbered = new HashMap<Integer, Map<Integer, Pin>>();
            final Set<Integer> versionsChanged = new HashSet<Integer>();
            int renumbered = 0;
            for ( Pin pin : pins )
            {
                if ( pin.versionId == null )
                    continue;
                if ( !numbered.containsKey( pin.versionId ) )
                    numbered.put( pin.versionId, new HashMap<Integer, Pin>() );
                final Map<Integer, Pin> ofVersion = numbered.get( pin.versionId );
                if ( needsNumber( pin, ofVersion ) )
                {
                    // A version with no positive numbers starts at 1; raising highest right away
                    // makes the next pin of that version get 2.
                    final int number = ( highest.containsKey( pin.versionId ) ? highest.get( pin.versionId ) : 0 ) + 1;
                    highest.put( pin.versionId, number );
                    DatabaseIntegrityDiagnostic.update( connection, "UPDATE pagecoordinate SET pagecoordinate_pinnumber = ? WHERE pagecoordinate_id = ?",
                                                        number, pin.id );
                    // The renumbered pin is entered under its new number, so later pins are
                    // compared against it by that number.
                    ofVersion.put( number, new Pin( pin.id, pin.versionId, pin.place, number ) );
                    versionsChanged.add( pin.versionId );
                    renumbered++;
                }
                else if ( !ofVersion.containsKey( pin.number ) )
                    ofVersion.put( pin.number, pin );
                monitor.worked( 1 );
            }
            // The pin count includes pins with no version, which were passed over.
            runner.registerDiagnosticCompletion( pins.size() + " pins on document pages",
                renumbered == 0 ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.WARNING,
                renumbered == 0 ? null : renumbered + " pins of " + versionsChanged.size() + " versions numbered anew" );
        }
        catch ( SQLException e )
        {
            runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "could not read or write the pins: " + e.getMessage() );
        }
        monitor.done();
    }
}
