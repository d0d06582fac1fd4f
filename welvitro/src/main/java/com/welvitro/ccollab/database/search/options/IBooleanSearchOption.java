/*
 * Declares the checked flag that a boolean option exposes for reading and changing.
 */
package com.welvitro.ccollab.database.search.options;

/**
 * An option that is on or off, shown as a checkbox.
 */
public interface IBooleanSearchOption extends ISearchOption
{
    boolean isChecked();

    void setChecked( boolean checked );
}
