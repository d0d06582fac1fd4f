/*
 * Stateless renderer that returns an object's toString(), or the text "null" for a null value.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.text.shared.AbstractRenderer;

/**
 * Renderer that displays objects with toString(), and nulls as "null".
 */
public class DefaultRenderer<T> extends AbstractRenderer<T>
{
	private static final DefaultRenderer<Object> INSTANCE = new DefaultRenderer<>();

	@SuppressWarnings("unchecked")
	public static <T> DefaultRenderer<T> getInstance()
	{
		// The cast through Object lets the one instance serve any type, since render only calls
		// toString.
		return (DefaultRenderer<T>) (Object) INSTANCE;
	}

	private DefaultRenderer()
	{
	}

	public String render(T object)
	{
		return object == null ? "null" : object.toString();
	}
}
