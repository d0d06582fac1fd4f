/*
 * Moves a Calendar back to the start of its week, with Monday as the first day. It works on a
 * clone, so the caller's Calendar is left unchanged.
 */
package com.welvitro.util;

import java.util.Calendar;

/**
 * Work weeks start on Monday.
 */
public final class Workweek
{
    private Workweek()
    {
    }

    /** Midnight of the Monday on or before the time, in the time's zone; the time itself is left as it is. */
    public static Calendar getMondayBefore( Calendar time )
    {
        final Calendar monday = (Calendar) time.clone();
        monday.set( Calendar.HOUR_OF_DAY, 0 );
        monday.set( Calendar.MINUTE, 0 );
        monday.set( Calendar.SECOND, 0 );
        monday.set( Calendar.MILLISECOND, 0 );
        // Days back to Monday: Monday gives 0, Sunday (1) gives (1-2+7)%7 = 6, and Wednesday (4)
        // gives 2. The +7 keeps the operand non-negative before %.
        final int daysSinceMonday = ( monday.get( Calendar.DAY_OF_WEEK ) - Calendar.MONDAY + 7 ) % 7;
        monday.add( Calendar.DAY_OF_MONTH, -daysSinceMonday );
        return monday;
    }
}
