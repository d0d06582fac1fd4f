package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.common.base.Function;
import com.google.gwt.event.logical.shared.ValueChangeEvent;

/**
 * A {@link ValueChangeEvent} that transforms the value from one value to the other
 * 
 * @param <F>
 * @param <T>
 */
class TransformedValueChangeEvent<F, T> extends ValueChangeEvent<T>
{
	private final ValueChangeEvent<F> event;

	public TransformedValueChangeEvent(ValueChangeEvent<F> to, Function<? super F, ? extends T> function)
	{
		// The function is applied once, here, so the value is fixed afterwards.
		super(function.apply(to.getValue()));
		this.event = to;
	}

	@Override
	public Object getSource()
	{
		// Handlers see the source of the original event, not of this wrapper.
		return event.getSource();
	}
}
