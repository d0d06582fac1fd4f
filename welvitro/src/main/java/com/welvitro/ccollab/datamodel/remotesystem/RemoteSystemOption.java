/*
 * Lets an enum of choices serve as a drop-down item without writing getValue or help text.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

/**
 * A choice among a remote system's settings (an enum constant) as a drop-down item: its value is
 * the constant's name.
 */
public interface RemoteSystemOption extends IDropDownItem
{
    /**
     * Matches Enum.name(), so an enum implementing the interface satisfies it with no code of its
     * own.
     */
    String name();

    @Override
    default String getValue()
    {
        return name();
    }

    @Override
    default String getHelpText()
    {
        return null;
    }
}
