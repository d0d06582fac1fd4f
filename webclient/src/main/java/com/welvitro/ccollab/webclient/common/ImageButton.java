/*
 * Keeps its image and text in fields and rebuilds the button HTML from both whenever either is
 * set, so setting one never loses the other.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Button;

/**
 * A button showing an image before its text.
 */
public class ImageButton extends Button
{
	private ImageResource resource;
	private String text = "";

	/**
	 * Set from a template as resource="...".
	 */
	public void setResource(ImageResource resource)
	{
		this.resource = resource;
		render();
	}

	@Override
	public void setText(String text)
	{
		// Null becomes empty, so getText never returns null.
		this.text = text == null ? "" : text;
		render();
	}

	@Override
	public String getText()
	{
		return text;
	}

	private void render()
	{
		SafeHtmlBuilder html = new SafeHtmlBuilder();
		if (resource != null)
		{
			html.append(AbstractImagePrototype.create(resource).getSafeHtml());
		}
		// The text is escaped; only the image goes in as HTML.
		html.appendEscaped(text);
		setHTML(html.toSafeHtml());
	}
}
