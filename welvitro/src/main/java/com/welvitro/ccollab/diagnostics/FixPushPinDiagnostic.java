/*
 * Picks for PushPinNumbers the pins whose positive number was already taken, earlier in id order,
 * by a pin of the same version at another place.
 */
package com.welvitro.ccollab.diagnostics;

import java.util.Map;

/**
 * Renumbers the pins on document pages that share their number with an earlier pin of the same
 * version at another place; pins at the same place keep the shared number (they are one pin).
 */
public class FixPushPinDiagnostic extends PushPinNumbers
{
    public String getTitle()
    {
        return "Fix Push Pin Numbers";
    }

    public String getDescription()
    {
        return "Gives the pins of a document version that share a number at different places numbers of their own.";
    }

    @Override
    boolean needsNumber( Pin pin, Map<Integer, Pin> numberedOfVersion )
    {
        // With pins 1 at 1/10/10, 2 at 1/50/50 and 3 at 1/10/10, all numbered 2, only pin 2 gets a
        // new number.
        final Pin earlier = numberedOfVersion.get( pin.number );
        return pin.number > 0 && earlier != null && !earlier.place.equals( pin.place );
    }
}
