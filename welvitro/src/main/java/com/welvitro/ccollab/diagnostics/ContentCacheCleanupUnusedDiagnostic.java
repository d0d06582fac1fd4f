/*
 * Visits every content in the large-object store and hands each one's MD5 to the engine's
 * deleteUnusedFile, together with the shared failure list and counters. After the walk each
 * collected failure becomes a FAILURE finding. One summary then reports the visited and deleted
 * counts, as WARNING when there were failures.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Deletes the contents of the content cache that nothing in the data model refers to any more,
 * the way the JSON API's system administration does it.
 */
public class ContentCacheCleanupUnusedDiagnostic implements IDiagnostic
{
	public String getTitle()
	{
		return "Content Cache Cleanup of Unused Contents";
	}

	public String getDescription()
	{
		return "Deletes the contents of the content cache that no version or attachment refers to.";
	}

	public void run( IDiagnosticRunner runner, final IProgressMonitor monitor )
	{
		final Engine engine = runner.getEngine();
		final ILargeObjectStore store = engine.getLargeObjectStore();
		final List<String> failures = new ArrayList<String>();
		// The counters are AtomicIntegers so that the engine can add to the same objects that the
		// summary reads afterwards.
		final AtomicInteger numVisited = new AtomicInteger( 0 );
		final AtomicInteger numDeleted = new AtomicInteger( 0 );
		// The number of contents is not known beforehand, so progress is indeterminate.
		monitor.beginTask( getTitle(), IProgressMonitor.UNKNOWN );
		try
		{
			store.accept( new ILargeObjectStore.ILargeObjectVisitor()
			{
				public boolean visit( String md5 ) throws IOException
				{
					// On cancel, visit answers false and leaves the content untouched; the summary
					// still reports what was done up to then.
					if( monitor.isCanceled() )
						return false;
					engine.deleteUnusedFile( md5, failures, numVisited, numDeleted, store );
					monitor.worked( 1 );
					return true;
				}
			} );
		}
		catch( IOException e )
		{
			// A failed walk joins the other failures, so it is reported with them and the summary
			// still follows.
			failures.add( "The content cache could not be read: " + e.getMessage() );
		}
		for( String failure : failures )
			runner.registerDiagnosticCompletion( "Unused content", IDiagnosticRunner.Result.FAILURE, failure );
		runner.registerDiagnosticCompletion( numVisited.get() + " contents visited", failures.isEmpty() ? IDiagnosticRunner.Result.SUCCESS : IDiagnosticRunner.Result.WARNING,
			numDeleted.get() + " unused contents deleted" );
		monitor.done();
	}
}
