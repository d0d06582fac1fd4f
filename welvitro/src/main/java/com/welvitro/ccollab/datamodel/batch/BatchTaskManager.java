/*
 * Runs each queued task on one daemon thread, in queue order. For each task it borrows an engine
 * from the engine manager and hands it back afterwards with a flag saying whether the task
 * finished without throwing. The thread uses the constructor's class loader as its context loader.
 * Call shutdown once no more tasks will be queued.
 */
package com.welvitro.ccollab.datamodel.batch;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs queued long tasks one after the other on a background thread, each with an engine of its
 * own; the thread uses the class loader it is given (the web application's).
 */
public class BatchTaskManager
{
	private static final Log LOG = LogFactory.getLog( BatchTaskManager.class );

	/** One piece of background work. */
	public interface BatchTask
	{
		void run( Engine engine ) throws Throwable;
	}

	private final IEngineManager engineManager;
	private final ExecutorService executor;

	public BatchTaskManager( IEngineManager engineManager, final ClassLoader classLoader )
	{
		this.engineManager = engineManager;
		this.executor = Executors.newSingleThreadExecutor( runnable -> {
			Thread thread = new Thread( runnable, "Batch-Tasks" );
			// As a daemon, the thread does not keep the JVM running if shutdown is never called.
			thread.setDaemon( true );
			thread.setContextClassLoader( classLoader );
			return thread;
		} );
	}

	public void queue( final BatchTask task )
	{
		executor.execute( () -> {
			Engine engine = null;
			// Stays false when acquire or the task throws, so putBack is told the engine comes
			// back from a failed task.
			boolean success = false;
			try
			{
				engine = engineManager.acquire();
				task.run( engine );
				success = true;
			}
			catch( Throwable e )
			{
				LOG.error( "Batch task failed", e );
			}
			finally
			{
				// Null only when acquire itself threw; then there is no engine to give back.
				if( engine != null )
					engineManager.putBack( engine, success );
			}
		} );
	}

	/** Runs no further tasks; waits up to ten seconds for the current one. */
	public void shutdown()
	{
		// Queued tasks that have not started are dropped and never run, and the running one is
		// interrupted.
		executor.shutdownNow();
		try
		{
			executor.awaitTermination( 10, TimeUnit.SECONDS );
		}
		catch( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}
}
