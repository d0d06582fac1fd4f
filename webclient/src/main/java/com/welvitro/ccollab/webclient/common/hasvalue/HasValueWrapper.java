/*
 * Forwards every HasValue call unchanged to the wrapped instance. Being abstract, it serves as a
 * base whose subclasses override only the calls they change. Handlers added here are registered on
 * the wrapped value itself.
 */
package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;

public abstract class HasValueWrapper<T> implements HasValue<T>
{
	private final HasValue<T> wrapped;

	public HasValueWrapper(HasValue<T> wrapped)
	{
		this.wrapped = wrapped;
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler)
	{
		return wrapped.addValueChangeHandler(handler);
	}

	@Override
	public void fireEvent(GwtEvent<?> event)
	{
		wrapped.fireEvent(event);
	}

	@Override
	public T getValue()
	{
		return wrapped.getValue();
	}

	@Override
	public void setValue(T value)
	{
		wrapped.setValue(value);
	}

	@Override
	public void setValue(T value, boolean fireEvents)
	{
		wrapped.setValue(value, fireEvents);
	}
}
