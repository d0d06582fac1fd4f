package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for form inputs with a number of pre-defined values. Provides centralized storage of the
 * value items, and methods to create and maintain the list of items.
 */
public abstract class AbstractInputItems<I extends IDropDownItem> extends InputBase
{
    /** Default caption of the null item if enabled. */
    public static final String NULL_ITEM_DISPLAY_NAME_NONE = "--None--";

    /** List of items */
    protected final ArrayList<I> items = new ArrayList<I>();

    /** If true, a null item is included in the list. */
    private boolean includeNullItem = false;

    /** Display name of the null item */
    private String nullItemDisplayName = NULL_ITEM_DISPLAY_NAME_NONE;

    /** Value of the null item */
    private String nullItemValue = "";

    /**
     * Optional; when null, getDisplayName falls back to the item's own display name.
     */
    private ILabelProvider<I> labelProvider;

    /** Returns the list of items. */
    public List<I> getItems()
    { return Collections.unmodifiableList(items); }

    /** Returns the item at position idx in the list. */
    public I getItem( int idx )
    {
        // Out-of-range indexes, including negative ones, yield null rather than throwing.
        if( idx>=0 && idx<items.size() ) return items.get(idx);
        return null;
    }

    /** Find the list item with the given key, if any. */
    private I getItemByKey( String key )
    {
        // A null key, or the null item's value while the null item is enabled, maps to no item.
        // Keys match case-insensitively, so "ABC" finds an item valued "abc"; the first match
        // wins.
        if( key==null || (includeNullItem&&key.equals(nullItemValue)) ) return null;
        for( I item : getItems() ) if( item.getValue().equalsIgnoreCase(key) ) return item;
        return null;
    }

    /** Find the list item with the given display name, if any. */
    public I getItemByDisplayName( String value )
    {
        // Same rules as getItemByKey, but compared against the caption from getDisplayName, which
        // may come from the label provider.
        if( value==null || (includeNullItem&&value.equals(nullItemDisplayName)) ) return null;
        for( I item : getItems() )
        {
            if( getDisplayName(item).equalsIgnoreCase(value) ) return item;
        }
        return null;
    }

    /** Add a new item at the end of the list. */
    public void addItem( I item ) { items.add( item ); }

    /** Add new items at the end of the list. */
    public void addItems( Iterable<? extends I> items )
    {
        for( I item : items ) addItem(item);
    }

    /** Add new items at the end of the list. */
    public void addItems( I... items )
    {
        for( int k=0; k<items.length; k++ ) addItem(items[k]);
    }

    /** Sets the default value to the given item. */
    public void setDefaultValue( I item )
    {
        // Only the item's value is passed on; getDefaultValueItem resolves that key through the
        // item list, so it only ever returns items in the list.
        setDefaultValue( item.getValue() );
    }

    /**
     * Returns the default item, if any.
     * @return the current default value item, or null if none of the items has the default value.
     */
    public I getDefaultValueItem()
    {
        // Returns null when the default is null, equals the enabled null item's value, or matches
        // no item.
        return getItemByKey( getDefaultValue() );
    }

    /** Sets the current value to the given item. */
    public void setValue( I item ) { setValue(item.getValue()); }

    /**
     * Returns the current value item.
     * @return the current value item or null if none of the items has the current value.
     */
    public I getValueItem()
    {
        return getItemByKey( getValue() );
    }

    /**
     * Controls whether or not a null item should be included in the list.
     * By default this is not the case.
     */
    public void setIncludeNullItem( boolean include ) { includeNullItem=include; }

    /**
     * Returns true if a null item is included in the list (see
     * {@link #setIncludeNullItem(boolean)}).
     */
    protected boolean includesNullItem() { return includeNullItem; }

    /**
     * Sets the caption of the null item. Has no effect unless
     * {@link #includesNullItem()} is enabled.
     */
    public void setNullItemDisplayName( String displayName )
    {
        // Blank captions are ignored, so the previous caption, initially "--None--", is kept.
        if( StringUtils.isNotBlank(displayName) ) nullItemDisplayName=displayName;
    }

    /**
     * Sets the value of the null item. Defaults to the empty string.
     */
    public void setNullItemValue( String value ) { this.nullItemValue=value; }

    /**
     * If {@link #includesNullItem()} is enabled, this method returns a dummy drop down
     * item that may be used when managing pull down menus.
     */
    public IDropDownItem getNullItem()
    {
        // A new instance is built on every call, so getDisplayName compares against it with equals
        // rather than identity.
        return !includeNullItem ? null : new DropDownItem(nullItemValue,nullItemDisplayName);
    }

    /**
     * Installs a label provider that will be used to obtain string labels unless
     * the item is a null item and {@link #includesNullItem()} is true.
     */
    public void setLabelProvider( final ILabelProvider<I> labelProvider )
    {
        this.labelProvider = labelProvider;
    }

    /**
     * Returns the label provider that will be used to obtain string labels unless
     * the item is a null item and {@link #includesNullItem()} is true.
     */
    public ILabelProvider<I>	getLabelProvider()
    {
        return this.labelProvider;
    }

    protected String getDisplayName( final IDropDownItem item )
    {
        // With the null item enabled, both a null argument and an item equal to the null item get
        // the null caption, bypassing the label provider.
        if( includesNullItem() && (item==null || getNullItem().equals(item)) )
        {
            return getNullItem().getDisplayName();
        }

        // The raw cast lets the provider receive a plain IDropDownItem, as the parameter here is
        // not typed I.
        return (getLabelProvider()!=null) ? ((ILabelProvider) getLabelProvider()).getText(item) : item.getDisplayName();
    }

}
