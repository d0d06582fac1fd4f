/*
 * Asynchronous task that reports its outcome to the given callback.
 */
package com.welvitro.ccollab.webclient.common.async;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface AsyncRunnable<T> {
    public void run(AsyncCallback<T> callback);
}
