package com.welvitro.ccollab.webclient.common.hasvalue;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;

import java.util.List;
import java.util.Map;

/**
 * Merges multiple HasValues into a single HasValue, making that value a List of T including all the original values<br>
 * <br>
 * Upon setting the value, firing fireEvents, etc. it will simply pass on to the children<br>
 * <br>
 * When there's a value change, the children will be merged and passed on
 */
public class CompositeHasValue<T> extends HasMergedValue<T> implements HasValue<List<T>>
{
	/**
	 * Maps each outside handler to the registration returned to its caller. The other two maps
	 * record per-child registrations and the owner of each one, so remove can detach them.
	 */
	private final Map<ValueChangeHandler<List<T>>, MultiHandlerRegistration> handlers = Maps.newHashMap();
	private final Multimap<HasValue<T>, HandlerRegistration> handlerRegistrations = HashMultimap.create();
	private final Map<HandlerRegistration, MultiHandlerRegistration> multiHandlerRegistrations = Maps.newHashMap();

	public CompositeHasValue()
	{
		super(Lists.<HasValue<T>>newArrayList());
	}

	/**
	 * The returned registration covers this handler on current children and on children added
	 * later through add.
	 */
	@Override
	public HandlerRegistration addValueChangeHandler(final ValueChangeHandler<List<T>> handler)
	{
		final MultiHandlerRegistration multiHandlerRegistration = new MultiHandlerRegistration();
		this.handlers.put(handler, multiHandlerRegistration);

		// We must add the handler to each of our hasvalues future AND existing
		// And, when we remove our hasvalues (HandlerRegistration) these must be removed from registations
		for(HasValue<T> hasValue : hasValues)
			addValueChangeHandler(handler, hasValue, multiHandlerRegistration);

		return new HandlerRegistration()
		{
			@Override
			public void removeHandler()
			{
				handlers.remove(handler);
				multiHandlerRegistration.removeHandler();
			}
		};
	}

	private void addValueChangeHandler(ValueChangeHandler<List<T>> handler, HasValue<T> hasValue, MultiHandlerRegistration multiHandlerRegistration)
	{
		HandlerRegistration handlerRegistration = addValueChangeHandler(hasValue, handler);
		this.handlerRegistrations.put(hasValue, handlerRegistration);
		multiHandlerRegistration.add(handlerRegistration);
		this.multiHandlerRegistrations.put(handlerRegistration, multiHandlerRegistration);
	}

	/**
	 * A new child gets every handler already registered, and each registration joins that
	 * handler's MultiHandlerRegistration.
	 */
	public void add(HasValue<T> hasValue)
	{
		hasValues.add(hasValue);
		for(Map.Entry<ValueChangeHandler<List<T>>, MultiHandlerRegistration> entry : handlers.entrySet())
		{
			ValueChangeHandler<List<T>> handler = entry.getKey();
			MultiHandlerRegistration multiHandlerRegistration = entry.getValue();

			addValueChangeHandler(handler, hasValue, multiHandlerRegistration);
		}
	}

	/**
	 * Detaches every handler from the child and drops each registration from the
	 * MultiHandlerRegistration that owns it. An unknown child yields nothing to detach.
	 */
	public void remove(HasValue<T> hasValue)
	{
		hasValues.remove(hasValue);
		// removeAll also clears the child's entries, so removing the same child again does
		// nothing.
		for(HandlerRegistration handlerRegistration : handlerRegistrations.removeAll(hasValue))
		{
			handlerRegistration.removeHandler();
			MultiHandlerRegistration registration = multiHandlerRegistrations.remove(handlerRegistration);
			registration.remove(handlerRegistration);
		}
	}
}
