/*
 * GWT client bundle that exposes the page control stylesheet as a typed CSS resource.
 */
package com.welvitro.ccollab.webclient.admin.ui.pagecontrol;

import com.google.gwt.resources.client.ClientBundle;

public interface IPageControlResources extends ClientBundle {
	@Source("PageControlStyles.css")
	public IPageControlStyles style();
}
