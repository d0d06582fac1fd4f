/*
 * Intercepts failures of an asynchronous server call: a NoLicenseAvailableException is logged and
 * handed to a NoLicensePresenter obtained from the provider, while any other failure goes on to
 * the wrapped callback through AsyncCallbackWrapper. Successes use the inherited
 * AsyncCallbackWrapper behaviour.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.nolicense.NoLicensePresenter;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Provider;

/**
 * Recognizes {@link NoLicenseAvailableException} exceptions and handles them.
 */
public class NoLicenseCallback<T> extends AsyncCallbackWrapper<T> {
    private static final Logger LOGGER = Logger.getLogger(NoLicenseCallback.class.getName());

    private final Provider<NoLicensePresenter> noLicensePresenterProvider;


    /**
     * Creates a {@link NoLicenseCallback} wrapping the given {@link AsyncCallback}.
     *
     * @param callback The {@link AsyncCallback} wrapped.
     */
    public NoLicenseCallback(AsyncCallback<T> callback, Provider<NoLicensePresenter> noLicensePresenterProvider) {
        super(callback);
        this.noLicensePresenterProvider = noLicensePresenterProvider;
    }

    @Override
    public void onFailure(Throwable caught) {
        if (caught instanceof NoLicenseAvailableException) {
            LOGGER.log(Level.INFO, "Received 'no license available' exception", caught);

            // The wrapped callback gets no onFailure for this exception. The presenter is fetched
            // through get() only when this failure arrives, not held by the callback.
            noLicensePresenterProvider.get().bind((NoLicenseAvailableException) caught);
        }
        else {
            // Any other failure goes to the wrapped callback unchanged.
            super.onFailure(caught);
        }
    }
}
