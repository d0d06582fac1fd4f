/*
 * Callback that ignores successes; subclasses still implement onFailure.
 */
package com.welvitro.ccollab.webclient.common.async;

import com.google.gwt.user.client.rpc.AsyncCallback;

public abstract class NoopAsyncCallback<T> implements AsyncCallback<T>{

    @Override
    public void onSuccess(T result) {
    }  
}
