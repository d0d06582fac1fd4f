/*
 * Yes/No dialog built on StandardDialog. It sets the title, an escaped multi-line message and
 * optional button labels. A key-down of Escape, seen while the dialog previews native events, is
 * treated as Cancel.
 */
package com.welvitro.ccollab.webclient.common.dialog;

import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.HTML;

/**
 * A standard Yes/No confirmation dialog.
 */
public class ConfirmDialog extends StandardDialog {

	public ConfirmDialog(String title, String message) {
		this(title, message, null, null);
	}

	public ConfirmDialog(String title, String message, String okMessage, String cancelMessage) {
		setText(title);
		if (!Strings.isNullOrEmpty(message)) {
			// Escapes HTML and turns line breaks into <br>, so "a\nb" shows as two lines;
			// setWidget places the result in the inner content panel.
			setWidget(new HTML(new SafeHtmlBuilder().appendEscapedLines(message).toSafeHtml()));
		}

		// Null or empty labels leave the buttons' existing text unchanged.
		if (!Strings.isNullOrEmpty(okMessage)) {
			getOkButton().setText(okMessage);
		}
		if (!Strings.isNullOrEmpty(cancelMessage)) {
			getCancelButton().setText(cancelMessage);
		}

		setModal(true);
		setGlassEnabled(true);
	}
	
    @Override
    protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
        super.onPreviewNativeEvent(event);
        
        // Intercept Escape key for cancel
        if (event.getTypeInt() == Event.ONKEYDOWN) {
            int keyCode = event.getNativeEvent().getKeyCode();
            if (keyCode == KeyCodes.KEY_ESCAPE) {
                // Goes through performCancel, so subclasses that override it react to Escape the
                // same way as to the Cancel button.
                performCancel();
            }
        }
    }
}
