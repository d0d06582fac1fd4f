/*
 * Wraps a diagnostic with a runner that writes each finding to the log at a level chosen by its
 * result, then forwards it unchanged to the real runner.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs a diagnostic and writes each finding to the server log: successes as INFO, warnings as
 * WARN, failures as ERROR.
 */
public class LoggingDiagnostic implements IDiagnostic
{
	private static final Log LOG = LogFactory.getLog( LoggingDiagnostic.class );

	private final IDiagnostic diagnostic;

	public LoggingDiagnostic( IDiagnostic diagnostic )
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
				// The line names the wrapped diagnostic, the finding and the result, and adds the
				// comment only when there is one, e.g. "Database Schema: Data model of X:
				// SUCCESS".
				String message = diagnostic.getTitle() + ": " + title + ": " + result + ( comment == null ? "" : " - " + comment );
				switch( result )
				{
					case FAILURE:
						LOG.error( message );
						break;
					case WARNING:
						LOG.warn( message );
						break;
					// SUCCESS falls to the default and is logged as INFO.
					default:
						LOG.info( message );
						break;
				}
				runner.registerDiagnosticCompletion( title, result, comment );
			}
		}, monitor );
	}
}
