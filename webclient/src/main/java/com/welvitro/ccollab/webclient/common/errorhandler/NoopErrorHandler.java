/*
 * Reports errors without showing the user anything: outside production mode the throwable goes to
 * the GWT development log, and in production to the SEVERE logger.
 */
package com.welvitro.ccollab.webclient.common.errorhandler;

import com.google.gwt.core.client.GWT;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NoopErrorHandler extends AbstractErrorHandler implements IErrorHandler
{
	private static final Logger LOGGER = Logger.getLogger(NoopErrorHandler.class.getName());

	@Override
	public void onError(Throwable caught)
	{
		if(!GWT.isProdMode())
			GWT.log("caught error", caught);
		else
		{
			if(LOGGER.isLoggable(Level.SEVERE))
				LOGGER.log(Level.SEVERE, "Ignored error", caught);
		}
	}
}
