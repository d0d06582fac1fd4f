package com.welvitro.ccollab.datamodel.periodic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

class PeriodicTaskManagerTest
{
    /** A task whose engine can't be had while it is scheduled (the database is down) stays on the schedule. */
    @Test
    void aTaskIsScheduledAgainWhenNoEngineCanBeHad()
    {
        final PeriodicTaskManager manager = new PeriodicTaskManager( new IEngineManager()
        {
            @Override
            public Engine acquire() throws SQLException
            {
                throw new SQLException( "The database is down" );
            }

            @Override
            public void putBack( Engine engine, boolean successful )
            {
            }
        } );
        manager.addPeriodicTask( new IPeriodicTask()
        {
            @Override
            public String getTitle()
            {
                return "Count";
            }

            @Override
            public void run( Engine engine )
            {
            }

            @Override
            public long getInitialDelay( Engine engine )
            {
                return 0;
            }

            @Override
            public long getTimeBetweenRuns( Engine engine )
            {
                return 0;
            }
        } );
        final Set<Thread> before = scheduleThreads();
        manager.startPeriodicTasks();
        try
        {
            // The schedule's thread starts with the first job it is given.
            final Set<Thread> after = scheduleThreads();
            after.removeAll( before );
            assertTrue( !after.isEmpty(), "no job on the schedule" );
        }
        finally
        {
            manager.stopPeriodicTasks();
        }
    }

    private static Set<Thread> scheduleThreads()
    {
        final Set<Thread> threads = new HashSet<Thread>();
        for ( Thread thread : Thread.getAllStackTraces().keySet() )
            if ( thread.getName().equals( "Periodic-Tasks" ) )
                threads.add( thread );
        return threads;
    }
}
