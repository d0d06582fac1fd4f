/*
 * Holds one on/off search option: a fixed id and title plus a checked flag whose first value comes
 * from the constructor. Its type is always BOOLEAN, so code dispatching on SearchOptionType
 * handles it as a checkbox.
 */
package com.welvitro.ccollab.database.search.options;

/**
 * An option that is on or off; it starts in the state given to it.
 */
public class BooleanSearchOption implements IBooleanSearchOption
{
    private final String id;
    private final String title;
    /**
     * The only mutable state. setChecked changes it, and the owning provider reads it back when
     * building its query condition.
     */
    private boolean checked;

    public BooleanSearchOption( String id, String title, boolean checked )
    {
        this.id = id;
        this.title = title;
        this.checked = checked;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public SearchOptionType getType()
    {
        return SearchOptionType.BOOLEAN;
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked( boolean checked )
    {
        this.checked = checked;
    }
}
