/*
 * Shows an image as a link's content, and wraps every click handler it is given in an enabled
 * check.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Anchor;

/**
 * An anchor showing an image. While disabled, clicks on it reach no click handler.
 */
public class ImageAnchor extends Anchor
{
	public ImageAnchor()
	{
		// Passing true gives the anchor the default href, so it shows as a link yet clicking it
		// does not navigate.
		super(true);
	}

	/**
	 * Shows the image in place of the anchor's content (set from a template as resource="...").
	 */
	public void setResource(ImageResource resource)
	{
		setHTML(AbstractImagePrototype.create(resource).getSafeHtml());
	}

	@Override
	public HandlerRegistration addClickHandler(final ClickHandler handler)
	{
		return super.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				// Enabled is checked at click time, so later enable and disable calls take effect
				// without handlers being added again.
				if (isEnabled())
				{
					handler.onClick(event);
				}
			}
		});
	}
}
