package com.welvitro.ccollab.webclient.common.section;

/**
 * Created by {@link Section} through GWT deferred binding, so a replacement
 * class can switch off collapsible sections.
 */
public class SupportsCollapsible
{
    /**
     * Always true here; a class replacing this one through deferred binding can return false to
     * turn off collapsing.
     */
    public boolean supportsCollapsible()
    {
        return true;
    }
}
