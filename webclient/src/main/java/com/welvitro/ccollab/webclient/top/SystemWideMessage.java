package com.welvitro.ccollab.webclient.top;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.WebClientUtils;

/**
 * A Container and Composite that is fixed into the Top view. Displays a communication between the site owner and the client,
 * and/or between Administrative users of the site and Client users via a text message.
 */
class SystemWideMessage extends Composite implements HasHTML
{
	private static SystemWideMessageUiBinder uiBinder = GWT.create(SystemWideMessageUiBinder.class);
	interface SystemWideMessageUiBinder extends UiBinder<Widget, SystemWideMessage> {}
	@UiField Label messageTitle;
	@UiField HTML messageHtml;

	private boolean autoHideIfEmpty = true;

	public SystemWideMessage()
	{
		initWidget(uiBinder.createAndBindUi(this));
	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);
		// The message body gets its own debug id under the base one; for example "msg" gives
		// "msg.text".
		messageHtml.ensureDebugId(baseID + ".text");
	}

	public void setMessageTitle(String title)
	{
		messageTitle.setText(title);
	}

	/**
	 * Returns 0 when auto-hide is on and there is no message, so no layout space is reserved for a
	 * hidden message. Otherwise the widget is measured.
	 */
	public int getHeight()
	{
		String messageText = messageHtml.getHTML();

		if (Strings.isNullOrEmpty(messageText) && autoHideIfEmpty) {
			return 0;
		}
		else {
			return WebClientUtils.getWidgetFullHeight(this);
		}
	}

	/**
	 * @return true if this Notification view should hide itself when it contains no message
	 */
	public boolean getAutoHideIfEmpty() { return autoHideIfEmpty; }

	/**
	 * Set whether this Notification view should hide itself when it contains no message
	 * @param autoHideIfEmpty If true, this view hides itself when the HTML set on it is null or empty; Can be
	 * thought of "should visibility be determined by the text contained therein"
	 */
	public void setAutoHideIfEmpty(boolean autoHideIfEmpty)
	{
		// Visibility is not re-evaluated here; the new setting takes effect on the next setHTML
		// call.
		this.autoHideIfEmpty = autoHideIfEmpty;
	}

	@Override
	public String getHTML() { return messageHtml.getHTML();	}

	@Override
	public void setHTML(String html) {
		// With auto-hide off, visibility is left as it is whatever the HTML.
		if (autoHideIfEmpty) {
			// Auto Hide if text is Null or Empty
			boolean hasMessage = !Strings.isNullOrEmpty(html);
			setVisible(hasMessage);
		}

		messageHtml.setHTML(html);
	}

	@Override
	public String getText() { return messageHtml.getText(); }

	/**
	 * Unlike setHTML, this never changes visibility.
	 */
	@Override
	public void setText(String text) { messageHtml.setText(text); }
}
