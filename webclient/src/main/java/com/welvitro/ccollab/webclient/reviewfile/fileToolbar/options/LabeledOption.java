/*
 * Puts an inline label and the input in one flow panel, label first. The label text gets a
 * trailing space, e.g. "Tab Width" becomes "Tab Width ", to separate it from the input.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;

/**
 * An option whose input needs a label before it, e.g. "Tab Width" before a number box.
 */
public class LabeledOption extends Composite
{
	public LabeledOption(String label, Widget input)
	{
		FlowPanel panel = new FlowPanel();
		InlineLabel labelWidget = new InlineLabel(label + " ");
		labelWidget.addStyleName("fileOptionLabel");
		panel.add(labelWidget);
		panel.add(input);
		initWidget(panel);
	}
}
