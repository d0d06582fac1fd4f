/*
 * Reads every content of the large-object store, computes its MD5 digest anew and compares it with
 * the digest the content is stored under. Each mismatch is a FAILURE finding that gives the new
 * digest. A single SUCCESS summary appears only when nothing was damaged, and an I/O error ends
 * the check with one FAILURE.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks the content cache: each stored content must still have the MD5 digest it is stored
 * under, else the versions and attachments that refer to it show wrong or broken files.
 */
public class ContentCacheDiagnostic implements IDiagnostic
{
	public String getTitle()
	{
		return "Content Cache";
	}

	public String getDescription()
	{
		return "Reads every content in the content cache and checks it against the MD5 digest it is stored under.";
	}

	public void run( final IDiagnosticRunner runner, final IProgressMonitor monitor )
	{
		final ILargeObjectStore store = runner.getEngine().getLargeObjectStore();
		final AtomicInteger checked = new AtomicInteger();
		final AtomicInteger damaged = new AtomicInteger();
		try
		{
			// The store's object count is an estimate held as a long; it is capped at
			// Integer.MAX_VALUE because beginTask takes an int.
			monitor.beginTask( getTitle(), (int) Math.min( Integer.MAX_VALUE, store.getObjectSummaryEstimate().getNumObjects() ) );
			store.accept( new ILargeObjectStore.ILargeObjectVisitor()
			{
				public boolean visit( String md5 ) throws IOException
				{
					if( monitor.isCanceled() )
						return false;
					String actual;
					// try-with-resources closes each stream even when hashing fails; a read error
					// is not caught here and leaves visit as an IOException.
					try( InputStream content = store.read( md5 ) )
					{
						actual = DigestUtils.md5Hex( content );
					}
					checked.incrementAndGet();
					// The comparison ignores case, so a digest stored in uppercase hex still
					// matches the lowercase output of md5Hex.
					if( !actual.equalsIgnoreCase( md5 ) )
					{
						damaged.incrementAndGet();
						runner.registerDiagnosticCompletion( "Content " + md5, IDiagnosticRunner.Result.FAILURE, "its MD5 digest is now " + actual );
					}
					monitor.worked( 1 );
					return true;
				}
			} );
		}
		catch( IOException e )
		{
			runner.registerDiagnosticCompletion( "Content cache", IDiagnosticRunner.Result.FAILURE, "could not be read: " + e.getMessage() );
			monitor.done();
			return;
		}
		if( damaged.get() == 0 )
			runner.registerDiagnosticCompletion( checked.get() + " contents", IDiagnosticRunner.Result.SUCCESS, null );
		monitor.done();
	}
}
