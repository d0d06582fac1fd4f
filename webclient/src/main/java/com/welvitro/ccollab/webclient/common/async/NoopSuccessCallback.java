/*
 * Stateless success callback that discards its result. One shared instance serves every type
 * parameter through an unchecked cast, which cannot fail at runtime because onSuccess never reads
 * the result.
 */
package com.welvitro.ccollab.webclient.common.async;

public final class NoopSuccessCallback<T> implements SuccessCallback<T> {
    private NoopSuccessCallback() {}

    private static final NoopSuccessCallback<Object> INSTANCE = new NoopSuccessCallback<Object>();

    @SuppressWarnings("UnusedDeclaration")
    @Override
    public void onSuccess(T result) {}

    @SuppressWarnings("unchecked")
    public static <T> NoopSuccessCallback<T> getInstance() {
        return (NoopSuccessCallback<T>) INSTANCE;
    }
}
