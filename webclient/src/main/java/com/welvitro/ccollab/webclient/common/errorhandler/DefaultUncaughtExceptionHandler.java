/*
 * Handles exceptions that escape all other code. Each one is logged at SEVERE. In debug mode it is
 * then passed to the injected IErrorHandler and goes no further. Otherwise it is saved as the last
 * error and rethrown unchecked so the browser reports it too.
 */
package com.welvitro.ccollab.webclient.common.errorhandler;

import com.google.gwt.core.client.GWT;
import com.google.inject.Inject;
import com.welvitro.ccollab.webclient.CcollabWebclient;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultUncaughtExceptionHandler implements GWT.UncaughtExceptionHandler
{
	private static final Logger LOGGER = Logger.getLogger(DefaultUncaughtExceptionHandler.class.getName());

	private final IErrorHandler errorHandler;

	@Inject
	protected DefaultUncaughtExceptionHandler(IErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
	}

	@Override
	public void onUncaughtException(Throwable e)
	{
		LOGGER.log(Level.SEVERE, "Uncaught exception", e);
		if(CcollabWebclient.isDebugMode())
		{
			// FOR DEBUG
			errorHandler.onError(e);
			return;
		}

		// FOR PROD
		if(!GWT.isProdMode())
			GWT.log("Uncaught exception", e);

		// Saved before the throw below, since nothing after the throw runs.
		CcollabWebclient.saveLastError(e);

		// Now, let the exception be logged to the browser
		if(e instanceof Error)
			throw (Error)e;
		if(e instanceof RuntimeException)
			throw (RuntimeException)e;

		throw new RuntimeException(e);
	}

}
