/*
 * Provides an overridable per-widget hook whose default body does nothing.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage;

import com.google.gwt.user.client.ui.Widget;

public class OnLoadTemplate {
	public void doOnload(Widget w) {
	}
}
