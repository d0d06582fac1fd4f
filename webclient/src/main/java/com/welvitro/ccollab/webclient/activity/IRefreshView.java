/*
 * Callback for views that can be told to refresh immediately.
 */
package com.welvitro.ccollab.webclient.activity;

public interface IRefreshView {
	void refreshNow();
}
