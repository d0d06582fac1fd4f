/*
 * Turns a full callback, a success-only callback or nothing into an AsyncCallback whose failures
 * end in onError. The three variants differ only in who else sees a result or a failure.
 */
package com.welvitro.ccollab.webclient.common.errorhandler;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;

/**
 * Builds the callbacks of {@link IErrorHandler}: each hands a failure to {@link #onError}, which
 * the subclass decides.
 */
public abstract class AbstractErrorHandler implements IErrorHandler
{
	@Override
	public <T> AsyncCallback<T> defaultError(final AsyncCallback<T> nextCallback)
	{
		// The failure reaches the next callback first, then this handler.
		return new AsyncCallback<T>()
		{
			@Override
			public void onSuccess(T result)
			{
				nextCallback.onSuccess(result);
			}

			@Override
			public void onFailure(Throwable caught)
			{
				// The finally block makes onError run even when the next callback's onFailure
				// throws; that exception still propagates afterwards.
				try
				{
					nextCallback.onFailure(caught);
				}
				finally
				{
					onError(caught);
				}
			}
		};
	}

	@Override
	public <T> AsyncCallback<T> defaultError(final SuccessCallback<T> successCallback)
	{
		// Only successes reach the given callback; failures go to onError alone.
		return new AsyncCallback<T>()
		{
			@Override
			public void onSuccess(T result)
			{
				successCallback.onSuccess(result);
			}

			@Override
			public void onFailure(Throwable caught)
			{
				onError(caught);
			}
		};
	}

	@Override
	public <T> AsyncCallback<T> defaultError()
	{
		// Results are dropped, so only failures have an effect.
		return new AsyncCallback<T>()
		{
			@Override
			public void onSuccess(T result)
			{
			}

			@Override
			public void onFailure(Throwable caught)
			{
				onError(caught);
			}
		};
	}
}
