/*
 * Gates asynchronous work on isActive, which subclasses supply. Each ifActive overload wraps a
 * callback or runnable so the check happens when a result arrives or the runnable runs, not when
 * it is wrapped. Anything arriving while inactive is logged and dropped, and the wrapped callback
 * is not invoked.
 */
package com.welvitro.ccollab.webclient.common.async;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractAsyncContext implements IAsyncContext {
    private static final Logger LOGGER = Logger.getLogger(AbstractAsyncContext.class.getName());

    @Override
    public <T> AsyncCallback<T> ifActive(final AsyncCallback<T> callback) {
        // isActive is checked on each delivery, so a context that becomes inactive after wrapping
        // still suppresses late results.
        return new AsyncCallback<T>() {
            @Override public void onSuccess(T result) {
                if (isActive()) {
                    callback.onSuccess(result);
                } else {
                    LOGGER.info("Ignoring success result of asynchronous call because context is inactive");
                }
            }

            @Override public void onFailure(Throwable caught) {
                if (isActive()) {
                    callback.onFailure(caught);
                } else {
                    // Logged at WARNING with the throwable attached, so a suppressed error still
                    // leaves a trace.
                    LOGGER.log(Level.WARNING, "Ignoring error returned from asynchronous call because context is inactive", caught);
                }
            }
        };
    }

    @Override
    public <T> SuccessCallback<T> ifActive(final SuccessCallback<T> callback) {
        return new SuccessCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (isActive()) {
                    callback.onSuccess(result);
                } else {
                    LOGGER.info("Ignoring success result of asynchronous call because context is inactive");
                }
            }
        };
    }

    @Override
    public <T> AsyncRunnable<T> ifActive(final AsyncRunnable<T> runnable) {
        return new AsyncRunnable<T>() {
            @Override
            public void run(AsyncCallback<T> callback) {
                // When inactive, the callback passed to run is never called, so whoever waits on
                // it sees no completion at all.
                if (isActive()) {
                    runnable.run(callback);
                } else {
                    LOGGER.info("Skipping asynchronous runnable because context is inactive");
                }
            }
        };
    }
}
