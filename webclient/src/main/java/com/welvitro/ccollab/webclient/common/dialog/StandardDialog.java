/*
 * Dialog that puts a StandardDialogContent, made of a content panel and OK and Cancel buttons,
 * inside BaseDialog. It routes setWidget, getWidget and the HasWidgets calls to that inner panel.
 * The buttons call performOk and performCancel, which hide the dialog unless a subclass overrides
 * them.
 */
package com.welvitro.ccollab.webclient.common.dialog;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;

import java.util.Iterator;

public class StandardDialog extends BaseDialog implements HasWidgets {
	private final StandardDialogContent widget;

	public StandardDialog() {
		this(null);
	}

	public StandardDialog(DialogBox.Caption captionWidget) {
		super(captionWidget);

		widget = new StandardDialogContent(this);
		// Calls super to put the content composite in the dialog itself; the local override would
		// try to place it into its own inner panel.
		super.setWidget(widget);
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);
		widget.ensureDebugId(baseID + ".widget");
	}

	//! Our dialog has a more complex layout, so we cannot just pass through to super's widget
	public Button getOkButton() {
		return widget.okButton;
	}

	public Button getCancelButton() {
		return widget.cancelButton;
	}

	protected void performOk() {
		hide();
	}

	protected void performCancel() {
		hide();
	}

	public Widget getWidget() {
		return widget.contentPanel.getWidget();
	}

	public void setWidget(IsWidget w) {
		widget.contentPanel.setWidget(w);
	}

	@Override
	public void setWidget(Widget w) {
		widget.contentPanel.setWidget(w);
	}

	//! Implementation of HasWidget interface based on standard content panel

	public void add(Widget w) {
		// The inner panel holds one widget, so adding a second one throws IllegalStateException.
		widget.contentPanel.add(w);
	}

	public void clear() {
		widget.contentPanel.clear();
	}

	public Iterator<Widget> iterator() {
		return widget.contentPanel.iterator();
	}

	public boolean remove(Widget w) {
		return widget.contentPanel.remove(w);
	}
}
