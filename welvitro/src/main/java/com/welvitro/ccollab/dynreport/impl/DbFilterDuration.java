package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbColumn;

/**
 * This is a customized version of DbFilterInteger that is usually used for filtering on durations
 * measured in seconds.
 */
public class DbFilterDuration extends DbFilterInteger
{
    public DbFilterDuration( IDbColumn column) {
        // A minimum of 0 keeps entered durations non-negative; "seconds" is shown as subtext and
        // appended to the readable value.
        super(column, 0, "seconds");
    }
}
