/*
 * Keeps a list of acceptable values in step with the tabs of a wrapped TabBar, so that picking a
 * tab sets the matching value and setting a value selects its tab. Tabs are added here only once a
 * renderer is set: setRenderer rebuilds them, and setAcceptableValues replaces the list and clears
 * the current value. Tab clicks fire value change events, while setValue fires only when asked.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TabBar;
import com.google.gwt.user.client.ui.Widget;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A {@link ValueTabBar} provides choose one functionality, but with a
 * {@link TabBar} instead of a list box.
 */
public class ValueTabBar<T> extends Composite implements IValueTabBar<T>
{
    private final TabBar tabBar;
    /**
     * Position in this list is the tab index, so both must keep the same order.
     */
    private final List<T> values = Lists.newArrayList();
    private SafeHtmlRenderer<T> renderer;
    private T value;

    public ValueTabBar()
    {
        this(new TabBar());
    }

    public ValueTabBar(TabBar aTabBar)
    {
        initWidget(aTabBar);
        this.tabBar = aTabBar;

        aTabBar.addSelectionHandler(new SelectionHandler<Integer>()
        {

            @Override
            public void onSelection(SelectionEvent<Integer> aEvent)
            {
                // The selected tab index is used directly as an index into values, and the change
                // is always fired.
                setValue(values.get(aEvent.getSelectedItem()), true);
            }
        });

    }

    @Override
    public T getValue()
    {
        return value;
    }

    @Override
    public void setValue(T aValue)
    {
        setValue(aValue, false);
    }

    @Override
    public void setValue(T aValue, boolean aFireEvents)
    {
        // A null value gives index -1, which is below any tab count and so still reaches the
        // selectTab call below.
        int index = aValue == null ? -1 : values.indexOf(aValue);
        if (index == -1 && aValue != null)
        {
            // An unknown value is appended and the call repeated. Because setAcceptableValues
            // resets the value to null, setValue(c, true) on [a, b] yields [a, b, c], selects tab
            // 2 and reports old value null.
            setAcceptableValues(Lists.newArrayList(Iterables.concat(values, Collections.singleton(aValue))));
            setValue(aValue, aFireEvents);
            return;
        }

        // false suppresses TabBar's selection events, so the selection handler is not re-entered.
        // Before a renderer is set there are no tabs; setRenderer() selects the tab later.
        if (index < tabBar.getTabCount())
        {
            tabBar.selectTab(index, false);
        }

        T oldValue = this.value;
        this.value = aValue;
        if (aFireEvents)
        {
            // No event is fired when the old and new values are equal.
            ValueChangeEvent.fireIfNotEqual(this, oldValue, aValue);
        }
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> aHandler)
    {
        return super.addHandler(aHandler, ValueChangeEvent.getType());
    }

    @Override
    public void setRenderer(SafeHtmlRenderer<T> aRenderer)
    {
        // Without an earlier renderer, no tabs were added here, so nothing is cleared.
        if (this.renderer != null)
        {
            clearTabs();
        }
        this.renderer = aRenderer;
        addTabs();
        if (value != null)
        {
            // Reselects the current value's tab after the rebuild without firing selection events.
            tabBar.selectTab(values.indexOf(value), false);
        }
    }

    @Override
    public void setAcceptableValues(Collection<T> aValues)
    {
        clearTabs();

        this.values.clear();
        this.values.addAll(aValues);

        this.value = null;

        if (renderer != null)
        {
            addTabs();
        }
    }

    private void clearTabs()
    {
        while (tabBar.getTabCount() > 0)
        {
            tabBar.removeTab(0);
        }
    }

    private void addTabs()
    {
        for (T value : values)
        {
            tabBar.addTab(renderer.render(value));
        }
    }

    /**
     * Adds or removes a style name on the tab showing the given value.
     */
    @Override
    public void setStyleName(T aValue, String aStyle, boolean aAdd)
    {
        // Matching uses equals, so the first equal value's tab is styled.
        int index = values.indexOf(aValue);

        if (index == -1)
            throw new IllegalArgumentException("Tab bar does not contain value " + aValue);

        // The cast gives access to Widget's two-argument setStyleName.
        TabBar.Tab tab = tabBar.getTab(index);
        ((Widget) tab).setStyleName(aStyle, aAdd);
    }
}
