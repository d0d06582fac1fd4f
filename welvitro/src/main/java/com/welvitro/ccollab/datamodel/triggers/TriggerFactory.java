/*
 * Keeps the set of non-empty triggers in a volatile field that load replaces whole, and runs them
 * when events occur. reviewDeleted looks up the event's trigger, splits its argument text, fills
 * in the review's variables and starts the program on a daemon thread, so the caller never waits
 * for it. The program's output streams are read to their end and logged line by line, its exit
 * code is checked, and failures are logged instead of thrown.
 */
package com.welvitro.ccollab.datamodel.triggers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.welvitro.ccollab.datamodel.DataModelStringReplacements;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;

/**
 * The triggers the server runs, as last loaded from the saved definitions (SystemGlobals.createTriggers).
 * A trigger runs its program on a thread of its own; what the program writes to stdout is logged as
 * INFO, to stderr as WARNING, and an exit code other than 0 as ERROR.
 */
public final class TriggerFactory
{
    private static final Log LOG = LogFactory.getLog( TriggerFactory.class );

    /**
     * Starts with no triggers, so events before the first load run nothing; a Triggers map is
     * never changed after it is made, and load swaps the reference in one write.
     */
    private static volatile Triggers triggers = new Triggers( new EnumMap<CollabTrigger.Event, CollabTrigger>( CollabTrigger.Event.class ) );

    private TriggerFactory()
    {
    }

    /** The triggers in force. */
    public static Triggers getTriggers()
    {
        return triggers;
    }

    /** Puts the saved triggers in force. */
    public static void load( Engine engine )
    {
        final Map<CollabTrigger.Event, CollabTrigger> byEvent = new EnumMap<CollabTrigger.Event, CollabTrigger>( CollabTrigger.Event.class );
        for ( CollabTrigger trigger : CollabTrigger.loadSystemTriggers( engine ) )
            if ( !trigger.isEmpty() )
                byEvent.put( trigger.getEvent(), trigger );
        triggers = new Triggers( byEvent );
    }

    /** The triggers of the events that have one. */
    public static final class Triggers
    {
        private final Map<CollabTrigger.Event, CollabTrigger> byEvent;

        Triggers( Map<CollabTrigger.Event, CollabTrigger> byEvent )
        {
            this.byEvent = byEvent;
        }

        /** Runs the trigger of the deletion of a review, if there is one. */
        public void reviewDeleted( Review review )
        {
            final CollabTrigger trigger = byEvent.get( CollabTrigger.Event.REVIEW_DELETED );
            if ( trigger == null )
                return;
            final DataModelStringReplacements replacer = new DataModelStringReplacements();
            replacer.setReview( review );
            final List<String> arguments = new ArrayList<String>();
            // Arguments are split before replacement, so a replaced value that contains spaces
            // stays inside one argument.
            for ( String argument : splitArguments( trigger.getArguments() ) )
                arguments.add( replacer.replaceStrings( argument ) );
            start( trigger, arguments );
        }

        private static void start( final CollabTrigger trigger, List<String> arguments )
        {
            final List<String> command = new ArrayList<String>();
            // The executable is trimmed; load put only triggers that isEmpty does not report in
            // the map, so it is not blank.
            command.add( trigger.getExecutable().trim() );
            command.addAll( arguments );
            final Thread thread = new Thread( () -> run( trigger.getTitle(), command ), "Trigger " + trigger.getTitle() );
            // A daemon thread does not keep the JVM alive if the program is still running at
            // shutdown.
            thread.setDaemon( true );
            thread.start();
        }

        private static void run( String title, List<String> command )
        {
            try
            {
                // The program runs in the server's working directory, the user.dir system
                // property.
                final Process process = new ProcessBuilder( command ).directory( new File( System.getProperty( "user.dir" ) ) ).start();
                // Closing stdin gives a program that reads input an immediate end of input.
                process.getOutputStream().close();
                // Reading stderr on its own thread while this one reads stdout keeps either pipe
                // from filling up and stalling the program.
                final Thread errors = new Thread( () -> log( title, process.getErrorStream(), true ) );
                errors.start();
                log( title, process.getInputStream(), false );
                // Both streams are read to their end before waiting for the exit code.
                errors.join();
                final int exitCode = process.waitFor();
                if ( exitCode != 0 )
                    LOG.error( "Trigger " + title + " " + command + " ended with exit code " + exitCode );
            }
            catch ( IOException e )
            {
                LOG.error( "Trigger " + title + " could not run " + command, e );
            }
            catch ( InterruptedException e )
            {
                // The interrupt flag is set again and nothing more is logged.
                Thread.currentThread().interrupt();
            }
        }

        private static void log( String title, InputStream stream, boolean isError )
        {
            // Lines are decoded with the platform's default charset.
            try ( BufferedReader reader = new BufferedReader( new InputStreamReader( stream, Charset.defaultCharset() ) ) )
            {
                String line;
                while ( ( line = reader.readLine() ) != null )
                {
                    if ( isError )
                        LOG.warn( "Trigger " + title + ": " + line );
                    else
                        LOG.info( "Trigger " + title + ": " + line );
                }
            }
            catch ( IOException e )
            {
                LOG.warn( "Trigger " + title + ": could not read its output", e );
            }
        }
    }

    /** The arguments, separated by white space; double quotes keep white space in one argument. */
    static List<String> splitArguments( String arguments )
    {
        // Worked example: a "b c"  d gives [a, b c, d]; "" gives one empty argument, because a
        // quote starts an argument; x"y z" gives [xy z]; an unclosed quote keeps the rest, spaces
        // included, in one argument; null gives an empty list.
        final List<String> result = new ArrayList<String>();
        if ( arguments == null )
            return result;
        final StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inArgument = false;
        for ( char c : arguments.toCharArray() )
        {
            if ( c == '"' )
            {
                quoted = !quoted;
                inArgument = true;
            }
            else if ( Character.isWhitespace( c ) && !quoted )
            {
                // Runs of white space yield no empty arguments, since inArgument is false after
                // the first one.
                if ( inArgument )
                    result.add( current.toString() );
                current.setLength( 0 );
                inArgument = false;
            }
            else
            {
                current.append( c );
                inArgument = true;
            }
        }
        // The last argument has no trailing white space to end it, so it is added here.
        if ( inArgument )
            result.add( current.toString() );
        return result;
    }
}
