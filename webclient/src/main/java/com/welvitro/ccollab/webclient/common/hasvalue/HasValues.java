package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.common.base.Function;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.HasValue;

import java.util.List;

/**
 * Useful utilities for {@link HasValue} including: Composing: composing multiple values (of primitive-type or otherwise) into a single value Transforming: changing a value to another value<br> The
 * objects created do not allow settings the value(s), though that isn't necessarily wrong<br> <br> Example:<br
 * />transform({@link String}, to {@link Integer}, using {@link Integer#parseInt(String)})<br
 * />transform(TextBox, to {@link Integer}, using parse/format {@link Function}s)<br />setValue on the original TextBox<br> <br> Multiple HasValues can be merge into a single HasValue:<br
 * /> {@link #merge(List)} <br /> its value will be a list of T, one for each original HasValue, and it's ordered as the has values were added to it<br /> setValue(List<T>) will undergo the same process that
 * setValue(T) does, for each instance<br /> writable only if all backing instances are writable
 */
public enum HasValues
{
	/**
	 * An empty enum, so there are no instances, only static helpers.
	 */
	;

	/**
	 * Transforms a {@link HasValue} using a function.<br> This is to say, that the value will be computed whenever we access {@link HasTransformedValue#getValue()}
	 * 
	 * @param fromHasValue
	 * @param function
	 * @return
	 */
	public static <F, T> HasValue<T> transform(HasValue<F> fromHasValue, Function<F, T> function)
	{
		// The result is read-only, and the function runs on each read and each change event.
		return new HasTransformedValue<>(fromHasValue, function);
	}

	/**
	 * Composes two {@link HasValue}s into one.<br> This version does not allow you the option to set the value.
	 * @param fromHasValue1
	 * @param fromHasValue2
	 * @param composer
	 * @return
	 */
	public static <F1, F2, T> HasValue<T> compose(HasValue<F1> fromHasValue1, HasValue<F2> fromHasValue2, IHasValueComposer<F1, F2, T> composer)
	{
		return new HasComposedValue<>(fromHasValue1, fromHasValue2, composer);
	}

	/**
	 * Merges multiple HasValue into a single HasValue, making that value a List of T including all the original values<br> <br>
	 * <br>
	 * Upon setting the value, simply pass on to the children<br>
	 * <br>
	 * 
	 * @param hasValues
	 * @return
	 */
	public static <T> HasValue<List<T>> merge(List<HasValue<T>> hasValues)
	{
		// The result keeps the given list rather than a copy. Its value is ordered like that list.
		return new HasMergedValue<>(hasValues);
	}

	public interface IHasValueComposer<F1, F2, T>
	{
		T compose(F1 value1, F2 value2);
	}

	/**
	 * Creates an immutable {@link HasValue} that never fires change events and cannot be set.
	 * 
	 * @param value
	 * @return
	 */
	public static <T> HasValue<T> constant(T value)
	{
		return new HasConstantValue<>(value);
	}

	/**
	 * Will trigger the change event handler<br> with the current value<br>
	 * 
	 * @param handler
	 * @param hasValue
	 */
	public static <T> void init(ValueChangeHandler<T> handler, HasValue<T> hasValue)
	{
		// Calls the handler directly with the current value, so other handlers on hasValue are not
		// notified. The anonymous subclass is needed because the constructor is protected.
		handler.onValueChange(new ValueChangeEvent<T>(hasValue.getValue()) {});
	}

	public static <T> ValueChangeEvent<T> newValueChangeEvent(T value, Object source)
	{
		// Built through ExposedValueChangeEvent, whose constructor is public.
		return new ExposedValueChangeEvent<>(value);
	}
}
