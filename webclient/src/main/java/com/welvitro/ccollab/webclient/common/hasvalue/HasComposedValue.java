/*
 * Presents two HasValues as one read-only value built by the composer. getValue composes both
 * current values. Each listener is attached to both sources, and when either one changes, the
 * handler gets a value built from the new value plus the other source's current value. fireEvent
 * forwards to both sources, and both setters throw UnsupportedOperationException.
 */
package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.common.base.Function;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.hasvalue.HasValues.IHasValueComposer;

/**
 * Combines two {@link HasValue}s into one using an {@link com.welvitro.ccollab.webclient.common.hasvalue.HasValues.IHasValueComposer}.  This one does not allow setting the value, you'll have to do that on children of known types.
 * 
 * @param <F1>
 * @param <F2>
 * @param <T>
 */
class HasComposedValue<F1, F2, T> implements HasValue<T>
{
	private final HasValue<F1> hasValue1;
	private final HasValue<F2> hasValue2;
	private final IHasValueComposer<F1, F2, T> composer;

	public HasComposedValue(HasValue<F1> hasValue1, HasValue<F2> hasValue2, IHasValueComposer<F1, F2, T> composer)
	{
		this.hasValue1 = hasValue1;
		this.hasValue2 = hasValue2;
		this.composer = composer;
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler)
	{
		// Both child registrations go into one MultiHandlerRegistration, so a single removeHandler
		// call detaches the listener from both sources.
		MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
		handlerRegistration.add(hasValue1.addValueChangeHandler(new TransformedValueChangeHandler<>(handler, new Function<F1, T>() {
			@Override
			public T apply(F1 value1)
			{
				// The changed side comes from the event while the other is read live; for example,
				// value1 changing to 3 while hasValue2 holds 4 composes (3, 4).
				return composer.compose(value1, hasValue2.getValue());
			}
		})));
		handlerRegistration.add(hasValue2.addValueChangeHandler(new TransformedValueChangeHandler<>(handler, new Function<F2, T>() {
			@Override
			public T apply(F2 value2)
			{
				return composer.compose(hasValue1.getValue(), value2);
			}
		})));
		return handlerRegistration;
	}

	@Override
	public void fireEvent(GwtEvent<?> event)
	{
		hasValue1.fireEvent(event);
		hasValue2.fireEvent(event);
	}

	@Override
	public T getValue()
	{
		return composer.compose(hasValue1.getValue(), hasValue2.getValue());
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
