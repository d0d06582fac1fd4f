/*
 * Adapts a callback expecting F into one that receives T: successes go through convertResult
 * before being forwarded, and failures pass through unchanged. Two factories build it, one from a
 * Guava Function and one for Void targets that discards the result.
 */
package com.welvitro.ccollab.webclient.common.async;

import com.google.common.base.Function;
import com.google.gwt.user.client.rpc.AsyncCallback;

public abstract class AsyncCallbackBridge<F, T> implements AsyncCallback<T> {
    private final AsyncCallback<F> callback;

    public AsyncCallbackBridge(AsyncCallback<F> callback) {
        this.callback = callback;
    }

    @SuppressWarnings("UnusedDeclaration")
    protected abstract F convertResult(T result);

    @Override
    public void onSuccess(T result) {
        // If convertResult throws, the exception leaves onSuccess and the wrapped callback
        // receives neither call.
        callback.onSuccess(convertResult(result));
    }

    @Override
    public void onFailure(Throwable caught) {
        callback.onFailure(caught);
    }

    public static <F, T> AsyncCallbackBridge<F, T> create(AsyncCallback<F> callback, final Function<T, F> resultConverter) {
        return new AsyncCallbackBridge<F, T>(callback) {
            @Override
            protected F convertResult(T result) {
                return resultConverter.apply(result);
            }
        };
    }

    public static <T> AsyncCallbackBridge<Void, T> create(AsyncCallback<Void> callback) {
        return new AsyncCallbackBridge<Void, T>(callback) {
            @Override
            protected Void convertResult(T result) {
                // The wrapped Void callback only learns that the call completed, never its value.
                return null;
            }
        };
    }
}
