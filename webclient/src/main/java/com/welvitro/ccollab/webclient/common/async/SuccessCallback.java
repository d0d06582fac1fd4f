package com.welvitro.ccollab.webclient.common.async;

/**
 * Special type of {@link com.google.gwt.user.client.rpc.AsyncCallback}
 * that accepts only successful results.
 *
 * @param <T> type of data that asynchronous operation returns.
 */
public interface SuccessCallback<T> {

    /**
     * Called when an asynchronous call completes successfully.
     *
     * @param result the return value of the remote produced call
     */
    void onSuccess(T result);
}
