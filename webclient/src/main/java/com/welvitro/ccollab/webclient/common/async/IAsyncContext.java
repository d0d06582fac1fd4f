/*
 * Contract for a context whose isActive state gates work wrapped through ifActive.
 */
package com.welvitro.ccollab.webclient.common.async;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface IAsyncContext {
    boolean isActive();

    <T> AsyncCallback<T> ifActive(AsyncCallback<T> callback);
    <T> SuccessCallback<T> ifActive(SuccessCallback<T> callback);
    <T> AsyncRunnable<T> ifActive(AsyncRunnable<T> runnable);
}
