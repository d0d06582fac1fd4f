/*
 * Builds a flow panel holding an up link, the count message, a down link and a show-all link. Each
 * link sends its click to the presenter set through setPresenter. The presenter writes the message
 * through setSkippingMessage and wraps its DOM changes in preserveScroll.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.welvitro.ccollab.webclient.common.WebClientUtils;

/**
 * Shows a gap of a text diff in place of its lines: how many lines it leaves out, and links that
 * show more lines above or below, or the whole file.
 */
public class ElidedContextViewImpl extends Composite implements IElidedContextView
{
	private final InlineLabel message = new InlineLabel();
	private ElidedContextPresenter presenter;

	public ElidedContextViewImpl()
	{
		FlowPanel panel = new FlowPanel();
		panel.addStyleName("elidedContext");
		panel.add(link("\u25B2 Show more", new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				if (presenter != null)
				{
					presenter.showMoreAbove();
				}
			}
		}));
		panel.add(message);
		panel.add(link("\u25BC Show more", new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				if (presenter != null)
				{
					presenter.showMoreBelow();
				}
			}
		}));
		panel.add(link("Show all", new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				if (presenter != null)
				{
					presenter.showAll();
				}
			}
		}));
		initWidget(panel);
	}

	private static Anchor link(String text, ClickHandler handler)
	{
		Anchor anchor = new Anchor(text);
		// The javascript:; href makes the anchor a real link that the browser styles and lets the
		// user focus, while clicking it goes nowhere.
		anchor.setHref("javascript:;");
		anchor.addClickHandler(handler);
		return anchor;
	}

	@Override
	public void setPresenter(ElidedContextPresenter presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public void setSkippingMessage(String message)
	{
		// The spaces keep the message apart from the links on either side in the inline flow, e.g.
		// " 5 unchanged lines skipped ".
		this.message.setText(" " + message + " ");
	}

	@Override
	public void preserveScroll(Runnable domUpdate)
	{
		// The shared scroll helper receives the update together with this view's own element.
		WebClientUtils.preserveScroll(domUpdate, getElement());
	}
}
