package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;

/**
 * Exposes an immutable value and will never fire change events for given value<br>
 *
 * @param <T>
 */
class HasConstantValue<T> implements HasValue<T>
{
	/**
	 * The value never changes, so handlers are never stored or called.
	 */
	private final T value;

	public HasConstantValue(T value)
	{
		this.value = value;
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler)
	{
		// Handler will never be called, so return the NOOP
		return NoopHandlerRegistration.INSTANCE;
	}

	@Override
	public void fireEvent(GwtEvent<?> event)
	{
		// noop
	}

	@Override
	public T getValue()
	{
		return value;
	}

	@Override
	public void setValue(T value)
	{
		// Always throws; the value cannot be set.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setValue(T value, boolean fireEvents)
	{
		throw new UnsupportedOperationException();
	}
}
