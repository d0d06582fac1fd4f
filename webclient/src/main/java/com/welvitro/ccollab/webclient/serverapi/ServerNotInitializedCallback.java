/*
 * Intercepts failures of an asynchronous server call and sends the two initialization exceptions
 * to an InitServerPresenter. A server-not-initialized failure asks it to require server setup, and
 * a user-not-initialized failure asks it to require user setup. Any other failure goes to the
 * wrapped callback through AsyncCallbackWrapper, and successes use the inherited behaviour. The
 * constructor is package-private, so only code in this package can build one.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.service.api.v7001.ServerNotInitializedException;
import com.welvitro.ccollab.service.api.v7001.UserNotInitializedException;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.initserver.InitServerPresenter;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Provider;

/**
 * Recognizes {@link ServerNotInitializedException} exceptions and handles them.
 */
public class ServerNotInitializedCallback<T> extends AsyncCallbackWrapper<T> {
	private static final Logger LOGGER = Logger.getLogger(ServerNotInitializedCallback.class.getName());

	private final Provider<InitServerPresenter> initServerPresenterProvider;
	
	/**
	 * Creates a {@link ServerNotInitializedCallback} wrapping the given {@link AsyncCallback}.
	 * 
	 * @param callback The {@link AsyncCallback} wrapped.
	 */
	ServerNotInitializedCallback(AsyncCallback<T> callback, Provider<InitServerPresenter> initServerPresenterProvider) {
		super(callback);
		this.initServerPresenterProvider = initServerPresenterProvider;
	}

	@Override
	public void onFailure(Throwable caught) {
		// The server check comes before the user check. Both branches end the failure here, so the
		// wrapped callback never gets onFailure for either exception.
		if (caught instanceof ServerNotInitializedException) {
			LOGGER.log(Level.INFO, "Recieved 'server not initialized' exception", caught);
			
			initServerPresenterProvider.get().requireInitializedServer();
		}
		else if (caught instanceof UserNotInitializedException) {
			LOGGER.log(Level.INFO, "Recieved 'user not initialized' exception", caught);
			
			initServerPresenterProvider.get().requireInitializedUser();
		}
		else {
			super.onFailure(caught);
		}
	}
}
