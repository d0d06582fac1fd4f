package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.common.base.Function;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;

/**
 * Transforms the value from a {@link HasValue} by applying a {@link Function}.<br>
 * Will not allow you to set to a new value.
 * 
 * @param <F>
 * @param <T>
 */
class HasTransformedValue<F, T> implements HasValue<T>
{
	private final HasValue<F> hasValue;
	private final Function<F, T> function;

	/**
	 * The function runs on every getValue call and on every change event; nothing is cached.
	 */
	public HasTransformedValue(HasValue<F> hasValue, Function<F, T> function)
	{
		this.hasValue = hasValue;
		this.function = function;
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler)
	{
		// Registered on the wrapped value, so removing the returned registration detaches it
		// there.
		return hasValue.addValueChangeHandler(new TransformedValueChangeHandler<>(handler, function));
	}

	@Override
	public void fireEvent(GwtEvent<?> event)
	{
		hasValue.fireEvent(event);
	}

	@Override
	public T getValue()
	{
		return function.apply(hasValue.getValue());
	}

	@Override
	public void setValue(T value)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setValue(T value, boolean fireEvents)
	{
		throw new UnsupportedOperationException();
	}
}
