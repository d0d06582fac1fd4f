/*
 * The common contract of all diagnostics: a title, a description, and a run that reports findings
 * through the runner and progress through the monitor.
 */
package com.welvitro.ccollab.diagnostics;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A check (and possibly a repair) of the server's data. It reports each finding to the runner.
 */
public interface IDiagnostic
{
	String getTitle();

	String getDescription();

	void run( IDiagnosticRunner runner, IProgressMonitor monitor );
}
