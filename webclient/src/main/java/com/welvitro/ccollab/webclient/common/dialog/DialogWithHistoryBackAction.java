/*
 * Dialog whose OK hides it, replaces the current history entry with the given URL and reloads the
 * page; Cancel keeps StandardDialog's plain hide.
 */
package com.welvitro.ccollab.webclient.common.dialog;

import com.google.gwt.user.client.Window;
import com.welvitro.ccollab.webclient.common.WebclientStyleConstants;

public class DialogWithHistoryBackAction extends StandardDialog {
	private String url;

	public DialogWithHistoryBackAction(String url) {
		super();
		int zindex = WebclientStyleConstants.getGlobalPopupIndex();
		setGlassEnabled(true);
		getGlassElement().getStyle().setZIndex(zindex);
		this.url = url;
	}

	@Override
	protected void performOk() {
		hide();
		Window.Location.replace(url);
		Window.Location.reload();
	}
}
