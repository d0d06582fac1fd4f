/*
 * Renders a text input cell with its own input template and keeps the parent cell's editing and
 * view data handling.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.cell.client.TextInputCell;

/**
 * A text input cell whose input fills the width of its column.
 */
public class StyledTextInputCell extends TextInputCell
{
	interface Template extends SafeHtmlTemplates
	{
		/**
		 * A width of 100% with border-box keeps padding and border inside the column; tabindex -1
		 * keeps the input out of the tab order.
		 */
		@Template("<input type=\"text\" value=\"{0}\" tabindex=\"-1\" style=\"width: 100%; box-sizing: border-box;\"></input>")
		SafeHtml input(String value);
	}

	private static Template template;

	public StyledTextInputCell()
	{
		if (template == null)
		{
			template = GWT.create(Template.class);
		}
	}

	@Override
	public void render(Context context, String value, SafeHtmlBuilder sb)
	{
		// As in the plain text input cell: pending edits are shown until the value catches up.
		Object key = context.getKey();
		ViewData viewData = getViewData(key);
		// Once the row's value equals the pending edit, the view data is stale and is dropped, so
		// the value is shown from then on.
		if (viewData != null && viewData.getCurrentValue().equals(value))
		{
			clearViewData(key);
			viewData = null;
		}
		String text = (viewData != null) ? viewData.getCurrentValue() : value;
		// A null value renders as an empty input.
		sb.append(template.input(text == null ? "" : text));
	}
}
