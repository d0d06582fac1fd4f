/*
 * Wraps a diagnostic and puts its own runner between it and the real one, so that each finding is
 * tallied by result and then forwarded unchanged. Counts add up over all runs of the wrapper and
 * are never reset; getCount reads them.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Runs a diagnostic and counts its findings by result.
 */
public class CountingDiagnostic implements IDiagnostic
{
	private final IDiagnostic diagnostic;
	/**
	 * Guarded by synchronizing on the map itself, so findings counted on one thread and getCount
	 * called on another see consistent numbers; a result never reported has no entry.
	 */
	private final Map<IDiagnosticRunner.Result, Integer> counts = new EnumMap<IDiagnosticRunner.Result, Integer>( IDiagnosticRunner.Result.class );

	public CountingDiagnostic( IDiagnostic diagnostic )
	{
		this.diagnostic = diagnostic;
	}

	public String getTitle()
	{
		return diagnostic.getTitle();
	}

	public String getDescription()
	{
		return diagnostic.getDescription();
	}

	/**
	 * Runs the diagnostic on the engine, with no progress reporting.
	 */
	public void run( final Engine engine )
	{
		// The findings go nowhere here except into the counts, which gives the tallies without any
		// display or log.
		run( new IDiagnosticRunner()
		{
			public Engine getEngine()
			{
				return engine;
			}

			public void registerDiagnosticCompletion( String title, Result result, String comment )
			{
			}
		}, new NullProgressMonitor() );
	}

	public void run( final IDiagnosticRunner runner, IProgressMonitor monitor )
	{
		diagnostic.run( new IDiagnosticRunner()
		{
			public Engine getEngine()
			{
				return runner.getEngine();
			}

			public void registerDiagnosticCompletion( String title, Result result, String comment )
			{
				synchronized( counts )
				{
					Integer count = counts.get( result );
					// A missing entry starts at 1, and every later finding with that result adds
					// 1.
					counts.put( result, count == null ? 1 : count + 1 );
				}
				runner.registerDiagnosticCompletion( title, result, comment );
			}
		}, monitor );
	}

	/**
	 * @return how many findings had that result in the runs so far.
	 */
	public int getCount( IDiagnosticRunner.Result result )
	{
		synchronized( counts )
		{
			Integer count = counts.get( result );
			return count == null ? 0 : count;
		}
	}
}
