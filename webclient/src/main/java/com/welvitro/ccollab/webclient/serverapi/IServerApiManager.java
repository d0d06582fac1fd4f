/*
 * Lets callers toggle debug request headers and read the counter of started API calls.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.welvitro.ccollab.webclient.common.async.SuccessCallback;

public interface IServerApiManager {
	public void setDebug(boolean debug, final SuccessCallback<Void> callback);

	public int getLogAlignmentMarker();
}
