/*
 * Singleton GWT view that shows a page in a full-size, borderless frame wrapped in a simple panel.
 * The frame starts on the empty frame URL. setUrl swaps the frame's address and falls back to that
 * same empty URL when given null. setIframeTargetOrigin writes an inline onload handler so that
 * the loaded page calls setParentWindow with the given origin.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.url;

import com.google.common.base.MoreObjects;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.inject.Singleton;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffViewImpl;

@Singleton
public class UrlDiffViewImpl extends AbstractDiffViewImpl<IUrlDiffView, UrlDiffActivity> implements IUrlDiffView
{
	private final Frame frame;

	public UrlDiffViewImpl()
	{
		frame = new Frame();
		frame.setUrl(WebClientUtils.EMPTY_FRAME_URL);
		frame.getElement().setId("urlDiffViewerFrame");

		SimplePanel panel = new SimplePanel();
		panel.setWidget(frame);
		// Sizing the frame to 100% and removing its border and padding lets it fill the panel
		// without scrollbars from its own chrome.
		Style style = frame.getElement().getStyle();
		style.setHeight(100, Style.Unit.PCT);
		style.setWidth(100, Style.Unit.PCT);
		style.setBorderWidth(0, Style.Unit.PX);
		style.setPadding(0, Style.Unit.PX);
		
		initWidget(panel);
	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);
		// Gives the frame a debug id derived from the panel's id, so a base of "diff" yields
		// "diff.frame".
		frame.ensureDebugId(baseID + ".frame");
	}

	@Override
	public IReviewFileView.DiffHeaderType getHeaderType()
	{
		return IReviewFileView.DiffHeaderType.SINGLE_VERSION;
	}

	@Override
	public void setUrl(SafeUri urlToShow)
	{
		// firstNonNull substitutes the empty frame URL for null, which is the value the activity
		// sends on stop.
		frame.setUrl(MoreObjects.firstNonNull(urlToShow, WebClientUtils.EMPTY_FRAME_URL));
	}

	@Override
	public void setIframeTargetOrigin(String targetOrigin)
	{
		// The origin is placed inside single quotes in the handler text, and the handler runs on
		// later load events of the frame.
		frame.getElement().setAttribute("onload", "setParentWindow('" + targetOrigin + "')");
	}
}
