package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.gwt.event.logical.shared.ValueChangeEvent;

/**
 * Exposes the constructor of {@link ValueChangeEvent} to the whole package (normally protected)
 * 
 * @param <T>
 */
public class ExposedValueChangeEvent<T> extends ValueChangeEvent<T>
{
	/**
	 * Gives access to ValueChangeEvent's protected constructor. No source is set here.
	 */
	public ExposedValueChangeEvent(T value)
	{
		super(value);
	}
}
