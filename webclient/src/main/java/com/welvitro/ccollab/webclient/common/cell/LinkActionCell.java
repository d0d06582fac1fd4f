/*
 * Renders a fixed link in each row in place of ActionCell's button; the click handling stays
 * ActionCell's, which passes the row's value to the delegate.
 */
package com.welvitro.ccollab.webclient.common.cell;

import com.google.gwt.cell.client.ActionCell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

/**
 * An action cell shown as a link rather than a button: clicking the link runs the delegate on the
 * row's value.
 */
public class LinkActionCell<T> extends ActionCell<T>
{
	/**
	 * Built once in the constructor with the text escaped, so every row gets the same markup.
	 */
	private final SafeHtml html;

	public LinkActionCell(String text, Delegate<T> delegate)
	{
		super(text, delegate);
		// The "fake" href gives the link its link styles without navigating anywhere.
		this.html = new SafeHtmlBuilder()
				.appendHtmlConstant("<a href=\"javascript:;\" tabindex=\"-1\">")
				.appendEscaped(text)
				.appendHtmlConstant("</a>")
				.toSafeHtml();
	}

	@Override
	public void render(Context context, T value, SafeHtmlBuilder sb)
	{
		// Context and value are ignored: every row shows the same link text, and only the delegate
		// sees the value.
		sb.append(html);
	}
}
