package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs return results from server API calls
 */
public class LoggingCallbackWrapper<T> extends AsyncCallbackWrapper<T> {

    private static final Logger LOGGER = Logger.getLogger(LoggingCallbackWrapper.class.getName());
    private final IServerApiCall<T> call;

    /**
     * Constructor Always use when creating a callback for an API call
     *
     * @param call     The API call to log
     * @param callback The callback to chain calls
     */
    public LoggingCallbackWrapper(IServerApiCall<T> call, AsyncCallback<T> callback) {
        super(callback);
        this.call = call;
    }

    @Override
    public void onSuccess(T result) {
        // The isLoggable check skips building the message, and so skips calling toString on the
        // result, when FINE logging is off.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Server API call " + call.getMethodName() + " returned SUCCESS with result: " + result);
        }
        // The log entry is written before delegating, so it appears even if the wrapped callback
        // throws.
        super.onSuccess(result);
    }

    @Override
    public void onFailure(Throwable caught) {
        if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, "Server API call " + call.getMethodName() + " returned FAILURE", caught);
        }
        // Every failure is passed on after logging, so wrapping never swallows an error.
        super.onFailure(caught);
    }
}
