/*
 * Callback counterpart of the debug RPC interface. Each method takes the same parameters plus an
 * AsyncCallback typed by the result, which is Void for the methods that return nothing.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.debug;

import java.util.ArrayList;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The asynchronous form of {@link IUnversionedClientDebugApi}.
 */
public interface IUnversionedClientDebugApiAsync
{
	void log(ArrayList<AlignedLogRecord> records, AsyncCallback<Void> callback);

	void clearLog(AsyncCallback<Void> callback);

	void getSupportEmail(AsyncCallback<String> callback);

	void uploadFilesAndGenerateUrlForErrorReport(String userName, String userEmail, Integer reviewId, boolean obfuscate,
			AsyncCallback<String> callback);
}
