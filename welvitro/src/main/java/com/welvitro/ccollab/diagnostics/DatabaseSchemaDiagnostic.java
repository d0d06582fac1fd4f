/*
 * Asks the engine's database condition whether the stored data model fits this server. It reports
 * one finding named after the database server: SUCCESS, or FAILURE with the condition's error
 * text.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Engine;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks that the database's tables are the ones this version of the server uses.
 */
public class DatabaseSchemaDiagnostic implements IDiagnostic
{
	public String getTitle()
	{
		return "Database Schema";
	}

	public String getDescription()
	{
		return "Checks that the database's tables match the data model of this version of the server.";
	}

	public void run( IDiagnosticRunner runner, IProgressMonitor monitor )
	{
		monitor.beginTask( getTitle(), 1 );
		Engine engine = runner.getEngine();
		String check = "Data model of " + engine.getDatabaseServerName();
		DatabaseCondition condition = engine.getDatabaseCondition();
		// DatabaseCondition does the check; this diagnostic only reads its answer and takes one
		// progress step.
		if( condition.isDataModelCompatible() )
			runner.registerDiagnosticCompletion( check, IDiagnosticRunner.Result.SUCCESS, null );
		else
			runner.registerDiagnosticCompletion( check, IDiagnosticRunner.Result.FAILURE, condition.getError() );
		monitor.worked( 1 );
		monitor.done();
	}
}
