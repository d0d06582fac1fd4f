package com.welvitro.ccollab.webclient.common.async;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * This is the wrapper of an AsyncCallback<T> ,
 * with the option to execute code before and after the callback.
 * @param <T>
 */
public abstract class AsyncCallbackWrapper<T>
        implements AsyncCallback<T> {

    private final AsyncCallback<T> wrappedCallback;

    public AsyncCallbackWrapper(AsyncCallback<T> callback) {
        wrappedCallback = callback;
    }

    @Override
    public void onSuccess(T result) {
        // The hooks run around either outcome. If the wrapped callback throws, afterCallback is
        // skipped.
        beforeCallback();
        wrappedCallback.onSuccess(result);
        afterCallback();
    }

    @Override
    public void onFailure(Throwable caught) {
        beforeCallback();
        wrappedCallback.onFailure(caught);
        afterCallback();
    }

    protected void beforeCallback() {
    }

    protected void afterCallback() {
    }
}
