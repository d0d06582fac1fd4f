/*
 * Schedules every registered periodic task on one daemon thread. An engine is borrowed from the
 * engine manager twice for each run: once to ask the task for its next delay, and once to run the
 * task. After each run the task is scheduled again. The executor field is the shared state. Each
 * queued job keeps the executor it was queued on and does nothing once that executor is no longer
 * the current one, so a stop followed by a start leaves no old chains running. The tasks list and
 * the executor are only read or changed under the object's monitor.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the periodic tasks on one background thread, each with an engine of its own. A stop ends
 * the schedule (a run in progress finishes); a start begins it again.
 */
public class PeriodicTaskManager
{
	private static final Log LOG = LogFactory.getLog( PeriodicTaskManager.class );

	/** Milliseconds until a task whose engine could not be had is scheduled again. */
	private static final long RETRY_DELAY = 60 * 1000L;

	private final IEngineManager engineManager;
	private final List<IPeriodicTask> tasks = new ArrayList<IPeriodicTask>();
	/**
	 * Null while stopped. The queued jobs compare it by identity with the executor they captured.
	 */
	private ScheduledExecutorService executor;

	public PeriodicTaskManager( IEngineManager engineManager )
	{
		this.engineManager = engineManager;
	}

	public synchronized void addPeriodicTask( IPeriodicTask task )
	{
		tasks.add( task );
		// A task added while the schedule runs is queued at once with its initial delay. One added
		// while stopped waits for the next start.
		if( executor != null )
			schedule( executor, task, true );
	}

	/** Starts the schedule; does nothing while it runs. */
	public synchronized void startPeriodicTasks()
	{
		if( executor != null )
			return;
		executor = Executors.newSingleThreadScheduledExecutor( runnable -> {
			Thread thread = new Thread( runnable, "Periodic-Tasks" );
			thread.setDaemon( true );
			return thread;
		} );
		for( IPeriodicTask task : tasks )
			schedule( executor, task, true );
	}

	public synchronized void stopPeriodicTasks()
	{
		if( executor == null )
			return;
		// Delayed jobs already queued may still fire after shutdown. The identity checks in
		// schedule make them return without running or queuing again.
		executor.shutdown();
		executor = null;
	}

	private void schedule( final ScheduledExecutorService on, final IPeriodicTask task, final boolean first )
	{
		long delay;
		Engine engine = null;
		boolean success = false;
		try
		{
			engine = engineManager.acquire();
			// The engine is only consulted for the delay. The first run waits the initial delay,
			// every later run the time between runs.
			delay = first ? task.getInitialDelay( engine ) : task.getTimeBetweenRuns( engine );
			success = true;
		}
		catch( Exception e )
		{
			LOG.error( "Could not schedule periodic task '" + task.getTitle() + "', trying again in a minute", e );
			// The retry keeps the first flag, so a task that failed before its first run still
			// gets its initial delay when the retry succeeds.
			on.schedule( () -> {
				synchronized( PeriodicTaskManager.this )
				{
					if( executor == on )
						schedule( on, task, first );
				}
			}, RETRY_DELAY, TimeUnit.MILLISECONDS );
			return;
		}
		finally
		{
			if( engine != null )
				engineManager.putBack( engine, success );
		}
		on.schedule( () -> {
			synchronized( PeriodicTaskManager.this )
			{
				// The monitor is released before runTask, so adding tasks or stopping is not
				// blocked while a task runs.
				if( executor != on )
					return;
			}
			runTask( task );
			synchronized( PeriodicTaskManager.this )
			{
				if( executor == on )
					schedule( on, task, false );
			}
		}, Math.max( 0, delay ), TimeUnit.MILLISECONDS );
	}

	private void runTask( IPeriodicTask task )
	{
		Engine engine = null;
		boolean success = false;
		try
		{
			engine = engineManager.acquire();
			task.run( engine );
			success = true;
		}
		catch( Throwable e )
		{
			LOG.error( "Periodic task '" + task.getTitle() + "' failed", e );
		}
		finally
		{
			if( engine != null )
				engineManager.putBack( engine, success );
		}
	}
}
