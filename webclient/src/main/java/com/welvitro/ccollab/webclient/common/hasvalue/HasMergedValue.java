package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;

import java.util.List;

/**
 * Merges multiple HasValue into a single HasValue, making that value a List of T including all the original values<br> <br> Upon setting the value, firing fireEvents, etc. it will simply pass on to the
 * children<br> <br> When there's a value change, the children will be merged and passed on
 * @param <T>
 */
class HasMergedValue<T> implements HasValue<List<T>>
{
	/**
	 * Child order gives the order of the merged list. The list passed in is kept as given, not
	 * copied.
	 */
	protected final List<HasValue<T>> hasValues;
	protected final Function<Object, List<T>> valueFunction;

	public HasMergedValue(final List<HasValue<T>> hasValues)
	{
		// Ignores the child's event value and returns the whole merged list. For example, children
		// holding "a" and "b": when the second changes to "c", handlers get ["a", "c"].
		valueFunction = Functions.forSupplier(new Supplier<List<T>>() {
			@Override
			public List<T> get()
			{
				return getValue();
			}
		});
		// The supplier only runs on change events, so it is fine that hasValues is assigned after
		// it.
		this.hasValues = hasValues;
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<List<T>> handler)
	{
		// We must add the handler to each of our hasValues
		MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
		for(HasValue<T> hasValue : hasValues)
			handlerRegistration.add(addValueChangeHandler(hasValue, handler));

		return handlerRegistration;
	}

	/**
	 * Protected so subclasses can keep the registration made on each child.
	 */
	protected HandlerRegistration addValueChangeHandler(HasValue<T> hasValue, ValueChangeHandler<List<T>> handler)
	{
		return hasValue.addValueChangeHandler(new TransformedValueChangeHandler<>(handler, valueFunction));
	}

	@Override
	public void fireEvent(GwtEvent<?> event)
	{
		for(HasValue<T> hasValue : hasValues)
			hasValue.fireEvent(event);
	}

	@Override
	public List<T> getValue()
	{
		// No children gives an empty list.
		List<T> values = Lists.newArrayListWithCapacity(hasValues.size());
		for(HasValue<T> hasValue : hasValues)
			values.add(hasValue.getValue());
		return values;
	}

	@Override
	public void setValue(List<T> values) throws IllegalArgumentException
	{
		setValue(values, false);
	}

	@Override
	public void setValue(List<T> values, boolean fireEvents) throws IllegalArgumentException
	{
		Preconditions.checkArgument(values != null, "value param must not be null");
		// Sizes must match exactly; three children need a three-element list, or
		// IllegalArgumentException is thrown.
		Preconditions.checkArgument(values.size() == hasValues.size(), "value param must be size %s", hasValues.size());
		for(int i = 0; i < values.size(); i++)
		{
			// Values are applied to children by index.
			hasValues.get(i).setValue(values.get(i), fireEvents);
		}
	}
}
