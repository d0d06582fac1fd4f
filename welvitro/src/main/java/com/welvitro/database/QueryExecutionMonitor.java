/*
 * Keeps a process-wide record of the statements executing now, keyed by an id that queryStarted
 * hands out and queryFinished removes. A daemon thread created by start scans the record once a
 * minute and warns about each statement running for a minute or more. Recording goes on whether or
 * not the checker runs; start and stop only control the scanning.
 */
package com.welvitro.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Watches the SQL statements that are running (as DatabaseTimer reports them) and, while
 * started, logs a warning for each one that has run longer than a minute, once a minute.
 */
public final class QueryExecutionMonitor
{
    private static final Log LOG = LogFactory.getLog( QueryExecutionMonitor.class );
    /**
     * Created eagerly and never replaced, so every statement timed by DatabaseTimer reports to the
     * same record.
     */
    private static final QueryExecutionMonitor INSTANCE = new QueryExecutionMonitor();
    static final long LONG_QUERY_MILLIS = 60000L;

    /** Running statements: id to start time and SQL. */
    private final Map<Long, Object[]> running = new ConcurrentHashMap<Long, Object[]>();
    private final AtomicLong nextId = new AtomicLong();
    /**
     * Null while stopped; guarded by this object's lock through the synchronized start, stop and
     * isRunning.
     */
    private ScheduledExecutorService checker;

    private QueryExecutionMonitor()
    {
    }

    public static QueryExecutionMonitor getInstance()
    {
        return INSTANCE;
    }

    /** Starts the checks; starting a running monitor changes nothing. */
    public synchronized void start()
    {
        if ( checker != null )
            return;
        // A daemon thread, so a monitor left running does not stop the JVM from exiting.
        checker = Executors.newSingleThreadScheduledExecutor( r -> {
            final Thread t = new Thread( r, "Query-Execution-Monitor" );
            t.setDaemon( true );
            return t;
        } );
        // The first scan comes one minute after start, then each one a minute after the previous
        // scan ends, so a statement still running is warned about again on every scan.
        checker.scheduleWithFixedDelay( this::logLongQueries, LONG_QUERY_MILLIS, LONG_QUERY_MILLIS, TimeUnit.MILLISECONDS );
    }

    public synchronized void stop()
    {
        if ( checker != null )
        {
            // shutdownNow interrupts a scan in progress, and a later start builds a new executor.
            checker.shutdownNow();
            checker = null;
        }
    }

    public synchronized boolean isRunning()
    {
        return checker != null;
    }

    /** Records that the statement starts; returns the id to hand to queryFinished. */
    long queryStarted( String sql )
    {
        // Ids start at 1 and never repeat within the process, so a finished statement cannot
        // remove another statement's entry.
        final long id = nextId.incrementAndGet();
        // The entry is {start time as Long, SQL}; the SQL may be null, as for a plain statement's
        // executeBatch, and is then logged as "null".
        running.put( id, new Object[] { System.currentTimeMillis(), sql } );
        return id;
    }

    void queryFinished( long id )
    {
        // Removing an unknown or already removed id does nothing.
        running.remove( id );
    }

    /** The SQL of the statements running for at least the given time. */
    java.util.List<String> getQueriesRunningLongerThan( long millis )
    {
        final long now = System.currentTimeMillis();
        final java.util.List<String> result = new java.util.ArrayList<String>();
        // Iterates the concurrent map while other threads add and remove entries; this does not
        // throw, but statements starting or finishing meanwhile may or may not be seen. With
        // millis 60,000, a statement started 61 s ago is included and one started 59 s ago is not.
        for ( Object[] query : running.values() )
            if ( now - (Long) query[ 0 ] >= millis )
                result.add( (String) query[ 1 ] );
        return result;
    }

    private void logLongQueries()
    {
        // 60,000 / 1,000 gives the 60 shown in the message.
        for ( String sql : getQueriesRunningLongerThan( LONG_QUERY_MILLIS ) )
            LOG.warn( "SQL statement running for more than " + LONG_QUERY_MILLIS / 1000 + " s: " + sql );
    }
}
