/*
 * Presents a synchronous Supplier as an AsyncRunnable: run calls the Supplier immediately and
 * reports its value or thrown Throwable to the callback before returning.
 */
package com.welvitro.ccollab.webclient.common.async;

import com.google.common.base.Supplier;
import com.google.gwt.user.client.rpc.AsyncCallback;

public class SyncAsyncRunnable<T> implements AsyncRunnable<T>{
    private final Supplier<T> syncRunnable;

    public SyncAsyncRunnable(Supplier<T> syncRunnable) {
        this.syncRunnable = syncRunnable;
    }

    @Override
    public void run(AsyncCallback<T> callback) {
        T result;
        try {
            result = syncRunnable.get();
        } catch (Throwable caught) {
            callback.onFailure(caught);
            return;
        }
        // Kept outside the try, so an exception thrown by the callback's own onSuccess is not
        // reported back as a failure.
        callback.onSuccess(result);
    }
    
    public static SyncAsyncRunnable<Void> wrap(final Runnable runnable){
        return new SyncAsyncRunnable<Void>(new Supplier<Void>() {
            @Override
            public Void get() {
                // The Runnable's completion is reported as a null Void result.
                runnable.run();
                return null;
            }
        });
    }
}
