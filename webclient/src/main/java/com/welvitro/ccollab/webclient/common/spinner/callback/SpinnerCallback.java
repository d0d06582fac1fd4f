package com.welvitro.ccollab.webclient.common.spinner.callback;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.webclient.common.spinner.SpinnerBuilder;

/**
 * SpinnerCallback is an AsyncCallBack which is fired after a RPC call. There are two constructors
 * one that never re-enables the Widget on success and one that lets you choose whether it does.
 */
public class SpinnerCallback implements AsyncCallback<Void>
{
	/**
	 * Appended to failureMessage in the log, so "Save" is logged as "Save - Failed to get response
	 * from the server."
	 */
	private static final String WARNING_TAIL=" - Failed to get response from the server.";

	private SpinnerBuilder spinnerBuilder;
	private String failureMessage;
	private boolean enableOnSuccess;

	/**
	 * With this constructor the widget stays disabled after success, and only a failure enables it
	 * again.
	 */
	public SpinnerCallback(SpinnerBuilder spinnerBuilder, String failureMessage)
	{
		this.spinnerBuilder=spinnerBuilder;
		this.failureMessage=failureMessage;
		this.enableOnSuccess=false;
	}

	public SpinnerCallback(SpinnerBuilder spinnerBuilder, String failureMessage, boolean enableOnSuccess)
	{
		this.spinnerBuilder=spinnerBuilder;
		this.failureMessage=failureMessage;
		this.enableOnSuccess=enableOnSuccess;
	}

	/**
	 * The onSuccess method removes the spinner from the Widget specified as <T>(IE - Anchor, Button).
	 */
	@Override
	public void onSuccess(Void result)
	{
		// Called only for its side effect, and the returned widget is ignored. The content is
		// restored only if a spinner is currently applied.
		spinnerBuilder.getOriginalElement();
		if(enableOnSuccess)
		{
			spinnerBuilder.enableElement();
		}
	}

	/**
	 * The onFailure method both removes the spinner and enables the Widget specified as <T>
	 * (IE - Anchor, Button).
	 */
	@Override
	public void onFailure(Throwable caught)
	{
		spinnerBuilder.getOriginalElement();
		// A failure always enables the widget again, whatever enableOnSuccess is, so the action
		// can be retried.
		spinnerBuilder.enableElement();
		GWT.log(failureMessage + WARNING_TAIL );
	}
}
