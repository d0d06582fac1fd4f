package com.welvitro.ccollab.webclient.common.async;

/**
 * Like AsyncRunnable, but its callback receives only successful results.
 */
public interface SuccessRunnable<T> {
    public void run(SuccessCallback<T> callback);
}
