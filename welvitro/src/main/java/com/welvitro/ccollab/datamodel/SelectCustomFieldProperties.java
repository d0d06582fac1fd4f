/*
 * Wraps a selection custom field so callers can read and change how its items are sorted, and
 * offers the orderings as drop-down choices. It keeps no state of its own: every read and write
 * goes straight to the wrapped MetaDataDescription.
 */
package com.welvitro.ccollab.datamodel;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.CustomFieldOrderingType;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * How the items of a selection custom field are sorted when it is shown (see
 * MetaDataDescription.getDropDownItems). Changes are saved with the field, following the engine's
 * save mode.
 */
public class SelectCustomFieldProperties
{
    /**
     * Labels are indexed by CustomFieldOrderingType ordinal, so they must follow the enum's
     * declaration order with one label per constant; a missing label makes toOption throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] ORDERING_NAMES = { "None", "Ascending (A to Z)", "Descending (Z to A)" };

    private final MetaDataDescription field;

    public SelectCustomFieldProperties( MetaDataDescription field )
    {
        this.field = field;
    }

    /** The choices of the ordering as forms offer them; their values are the orderings' names. */
    public static List<IDropDownItem> getOrderingOptions()
    {
        final List<IDropDownItem> options = new ArrayList<IDropDownItem>();
        for ( CustomFieldOrderingType ordering : CustomFieldOrderingType.values() )
            options.add( toOption( ordering ) );
        return options;
    }

    private static IDropDownItem toOption( CustomFieldOrderingType ordering )
    {
        // The choice's value is the constant's name and its label is picked by ordinal; for
        // example, ordinal 2 shows "Descending (Z to A)".
        return new DropDownItem( ordering.name(), ORDERING_NAMES[ordering.ordinal()] );
    }

    public CustomFieldOrderingType getOrdering()
    {
        return field.getOrdering();
    }

    /** The field's ordering as the choice forms offer. */
    public IDropDownItem getOrderingOption()
    {
        return toOption( field.getOrdering() );
    }

    public void setOrdering( CustomFieldOrderingType ordering )
    {
        field.setOrdering( ordering );
    }

    /** Sets the ordering named by the value (see CustomFieldOrderingType.fromStringValue). */
    public void setOrdering( String value )
    {
        setOrdering( CustomFieldOrderingType.fromStringValue( value ) );
    }
}
