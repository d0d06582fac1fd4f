/*
 * Contract for reporting failures: the defaultError overloads produce AsyncCallbacks for RPC
 * calls, and onError takes a Throwable directly.
 */
package com.welvitro.ccollab.webclient.common.errorhandler;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;

public interface IErrorHandler
{
	<T> AsyncCallback<T> defaultError(AsyncCallback<T> nextCallback);

	<T> AsyncCallback<T> defaultError(SuccessCallback<T> successCallback);

	<T> AsyncCallback<T> defaultError();

	void onError(Throwable caught);
}
