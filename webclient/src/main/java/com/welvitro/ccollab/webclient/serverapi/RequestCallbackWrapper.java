package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;

/**
 * Simple implementation of {@link RequestCallback} that delegates all calls to an internal callback.
 */
public abstract class RequestCallbackWrapper implements RequestCallback {

    /**
     * All calls go to this callback. Subclasses override one method and call super so the inner
     * callback is still informed.
     */
    private final RequestCallback inner;

    /**
     * Creates an {@link RequestCallbackWrapper} for the given internal callback.
     *
     * @param inner The {@link RequestCallback} wrapped.
     */
    public RequestCallbackWrapper(RequestCallback inner) {
        this.inner = inner;
    }

    @Override
    public void onResponseReceived(Request request, Response response) {
        inner.onResponseReceived(request, response);
    }

    @Override
    public void onError(Request request, Throwable exception) {
        inner.onError(request, exception);
    }
}
