/*
 * Sets up every derived dialog as modal with a glass overlay, and puts both the dialog and its
 * glass at the shared popup z-index.
 */
package com.welvitro.ccollab.webclient.common.dialog;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.DialogBox;
import com.welvitro.ccollab.webclient.common.WebclientStyleConstants;

/**
 * Base class for dialog boxes that sets modal, glass and z-index defaults.
 */
public class BaseDialog extends DialogBox {
	public BaseDialog() {
		this(null);
	}

	public BaseDialog(Caption captionWidget) {
		super(captionWidget != null ? captionWidget : new CaptionImpl());

		setGlassEnabled(true);
		setModal(true);

		// Runs after glass is enabled, so the glass element already exists and gets the same
		// z-index as the dialog.
		setZIndex(WebclientStyleConstants.getGlobalPopupIndex());
	}

	public void setZIndex(int zIndex) {
		getElement().getStyle().setZIndex(zIndex);

		Element glassElement = getGlassElement();
		if (glassElement != null) {
			glassElement.getStyle().setZIndex(zIndex);
		}
	}
}
