/*
 * Turns errors into modal dialogs, with onError choosing the text by error type. A
 * StatusCodeException cause below 100 gives a network error with details. ServiceException and
 * VersionContentNotAvailableException show only their message. Anything else is shown only in
 * debug mode and is otherwise rethrown unchecked. The four-argument popupError can also fill a
 * caller's own StandardDialog.
 */
package com.welvitro.ccollab.webclient.common.errorhandler;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.welvitro.ccollab.datamodel.client.VersionContentNotAvailableException;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.webclient.CcollabWebclient;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.WebclientStyleConstants;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PopupErrorHandler extends AbstractErrorHandler
{
	private static final Logger LOGGER = Logger.getLogger(PopupErrorHandler.class.getName());

	@Override
	public void onError(Throwable caught)
	{
		if(!GWT.isProdMode())
			GWT.log("caught error", caught);

		// Only getCause() is tested, so a StatusCodeException thrown directly falls through to the
		// last branch; a status of 0, for example, is below 100 and lands here.
		if(caught.getCause() instanceof StatusCodeException && ((StatusCodeException)caught.getCause()).getStatusCode() < 100)
		{
			// Error codes below 100 most commonly mean the connection failed
			popupError("Network Error", "There seems to be a problem reaching the server. Is your network up?", caught);
		}
		else if((caught instanceof ServiceException) || (caught instanceof VersionContentNotAvailableException))
		{
			// The null check keeps contains from failing on an exception with no message; a match
			// replaces the server text with advice about the PDF.
			if(caught.getMessage() != null && caught.getMessage().contains("No Permission for converting page to image"))
			{
				popupError("Warning", "The PDF file may be encrypted or have restrictive permission settings for opening and extracting text/images, please unlock the file and re-upload.", null);
			}
			else
				popupError("Error", caught.getMessage() != null ? caught.getMessage() : caught.toString(), null);
		}
		else
		{
			if(CcollabWebclient.isDebugMode())
			{
				popupError("Unexpected Error", "An unexpected error occurred: " + caught.getMessage() + "\n\n(This error has been logged.)", caught);
				return;
			}

			// Outside debug mode, an unchecked throwable is rethrown unchanged and a checked one
			// is wrapped in RuntimeException, so it propagates out of onError.
			if(caught instanceof Error)
				throw (Error)caught;
			if(caught instanceof RuntimeException)
				throw (RuntimeException)caught;

			throw new RuntimeException(caught);

		}
	}

	public static void popupError(String title, String message, Throwable caught)
	{
		final int zindex = WebclientStyleConstants.getGlobalPopupIndex();
		final StandardDialog dialog = new StandardDialog() {
			{
				// Set in the anonymous subclass's initializer, so the glass is styled while the
				// dialog is built, before the overload below styles the dialog itself.
				setGlassEnabled(true);
				
				// Raise popup-error above the glass so the errors can be dismissed
				getGlassElement().getStyle().setZIndex(zindex);
			}
		};

		popupError(title, message, dialog, caught);
	}

	/**
	 * Fills in a dialog as an error box: it sets the title, hides the cancel button, makes it
	 * modal and adds the message. When caught is non-null, it also logs caught and adds a
	 * collapsible Details section holding caught.toString().
	 */
	public static void popupError(String title, String message, final StandardDialog dialog, Throwable caught)
	{
		final int zindex = WebclientStyleConstants.getGlobalPopupIndex();
		dialog.setText(title);
		dialog.getCancelButton().setVisible(false);
		dialog.setModal(true);

		// Raise popup-error above the glass so the errors can be dismissed
		dialog.getElement().getStyle().setZIndex(zindex);

		FlowPanel widget = new FlowPanel();

		// appendEscapedLines escapes HTML and turns each newline into a line break, so the blank
		// line in the debug-mode message shows.
		HTML messageHtml = new HTML(new SafeHtmlBuilder().appendEscapedLines(message).toSafeHtml());
		Element element = messageHtml.getElement();
		Style elementStyle = element.getStyle();
		elementStyle.setProperty("wordWrap", "break-word");
		elementStyle.setProperty("marginBottom", "8px"); // Add some styling
		widget.add(messageHtml);

		if(caught != null)
		{
			// Log this error, even if it is going to be displayed to the user.
			LOGGER.log(Level.SEVERE, "Popped up error", caught);

			DisclosurePanel detailPanel = new DisclosurePanel("Details");
			HTML detailHtml = new HTML(new SafeHtmlBuilder().appendEscapedLines(caught.toString()).toSafeHtml());
			detailHtml.getElement().getStyle().setProperty("wordWrap", "break-word");
			detailPanel.add(detailHtml);

			widget.add(detailPanel);
		}

		String baseID = "error-popup";

		// For example, the title Network Error gives error-popup.Network Error before
		// sanitizeDebugId adjusts it.
		baseID += ("." + title);

		baseID = WebClientUtils.sanitizeDebugId(baseID);

		dialog.ensureDebugId(baseID);

		dialog.setWidget(widget);
		dialog.center();
	}
}
