package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.common.base.Function;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;

/**
 * Map from one {@link ValueChangeHandler} to another by transforming the given value using the associated function
 * 
 * @param <F>
 * @param <T>
 */
class TransformedValueChangeHandler<F, T> implements ValueChangeHandler<F>
{
	/**
	 * The target handler, which receives the transformed value instead of the raw one.
	 */
	private final ValueChangeHandler<T> valueChangeHandler;
	private final Function<? super F, ? extends T> function;

	public TransformedValueChangeHandler(ValueChangeHandler<T> valueChangeHandler, Function<? super F, ? extends T> function)
	{
		this.valueChangeHandler = valueChangeHandler;
		this.function = function;
	}

	@Override
	public void onValueChange(ValueChangeEvent<F> event)
	{
		// Every event is wrapped anew: it carries the function's result as its value and the
		// original event's source.
		valueChangeHandler.onValueChange(new TransformedValueChangeEvent<>(event, function));
	}
}
