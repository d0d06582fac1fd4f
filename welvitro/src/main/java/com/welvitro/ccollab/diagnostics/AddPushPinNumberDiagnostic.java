/*
 * Picks for PushPinNumbers the pins whose number is zero or negative, which then get numbers after
 * their version's highest: in a version numbered 1, 0, 3 the unnumbered pin becomes 4.
 */
package com.welvitro.ccollab.diagnostics;

import java.util.Map;

/**
 * Gives the pins on document pages that have no number (0 or less) the next number of their
 * version.
 */
public class AddPushPinNumberDiagnostic extends PushPinNumbers
{
    public String getTitle()
    {
        return "Add Push Pin Numbers";
    }

    public String getDescription()
    {
        return "Numbers the pins on document pages that have no number.";
    }

    @Override
    boolean needsNumber( Pin pin, Map<Integer, Pin> numberedOfVersion )
    {
        return pin.number <= 0;
    }
}
