/*
 * Shows a single-selection custom field as a suggest box whose acceptable values are the field's
 * items, yet exposes its value as a set of at most one string. Setting an empty set falls back to
 * the field's default value, and a null box value reads back as an empty set. Each value change in
 * the box is fired again from this view, carrying the set form.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.common.collect.Iterables;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Grid;
import com.welvitro.ccollab.datamodel.client.ICustomFieldSelection;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SelectionCustomFieldViewImpl extends AbstractCustomFieldViewImpl<CustomFieldValueSuggestBox>
{
	final private List<String> items;

	public SelectionCustomFieldViewImpl(Grid parent, ICustomFieldSelection
		field, CustomFieldLayout layout, IHtmlLinkifier linkifier,
		IAsyncContext linkifyContext, int startColumnIndex)
	{
		super(parent, field, layout, linkifier, linkifyContext,
			new CustomFieldValueSuggestBox(), field.getDefaultValue(),
			startColumnIndex);

		this.items = field.getItems();

		fillValueSuggestBox();

		widget.setEnabled(true);
		// Runs after the acceptable values are set, so the box starts at the field default when
		// there is one.
		setDefaultValue();

		widget.addValueChangeHandler(new ValueChangeHandler<String>()
		{
			@Override
			public void onValueChange(ValueChangeEvent<String> event)
			{
				Set<String> newValue = getValue();
				ValueChangeEvent.fire(SelectionCustomFieldViewImpl.this,
					newValue);
			}
		});
	}

	private void fillValueSuggestBox()
	{
		// The hash set drops duplicate items and their order.
		Collection<String> acceptableValues = new HashSet<String>();

		acceptableValues.addAll(this.items);
		widget.setAcceptableValues(acceptableValues);
	}

	@Override
	public void setDefaultValue()
	{
		// With no default nothing is set, so the box keeps whatever value it already holds.
		if (defaultValue != null)
		{
			setValue(defaultValue);
		}
	}

	@Override
	public void setValue(Set<String> value)
	{
		if (value.isEmpty())
		{
			setDefaultValue();
		}
		else
		{
			// Guava's getOnlyElement throws IllegalArgumentException when the set has more than
			// one element, so callers must pass at most one value.
			setValue(Iterables.getOnlyElement(value));
		}
	}

	private void setValue(String value)
	{
		widget.setValue(value);
	}

	@Override
	public Set<String> getValue()
	{
		if (widget.getValue() == null)
		{
			return Collections.emptySet();
		}
		else
		{
			return Collections.singleton(widget.getValue());
		}
	}
}
