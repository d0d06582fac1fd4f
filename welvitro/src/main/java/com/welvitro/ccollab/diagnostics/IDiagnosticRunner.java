/*
 * The receiving end of diagnostics: it supplies the engine and takes each finding as a title, a
 * result and an optional comment.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Runs diagnostics: gives them the engine and receives their findings.
 */
public interface IDiagnosticRunner
{
	enum Result
	{
		SUCCESS,
		WARNING,
		FAILURE
	}

	Engine getEngine();

	/**
	 * @param title what was checked
	 * @param comment details, or null
	 */
	void registerDiagnosticCompletion( String title, Result result, String comment );
}
