/*
 * Keeps running sums in four long fields guarded by the instance lock, so accumulate, reset and
 * toCompositeData always see a consistent set of values. The constructor initialises through
 * reset, and toCompositeData derives the mean from total and count on each read.
 */
package com.welvitro.collections;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Count, total, minimum, maximum and mean of a series of values (e.g. request times), readable
 * through JMX as composite data. Thread-safe.
 */
public class StatisticsAccumulator
{
    /**
     * The same names serve as item names and item descriptions of the composite type, and their
     * order fixes the order of the values in toCompositeData.
     */
    private static final String[] ITEMS = { "count", "total", "min", "max", "mean" };
    private static final CompositeType TYPE;
    static
    {
        try
        {
            TYPE = new CompositeType( "Statistics", "Accumulated statistics", ITEMS, ITEMS,
                                      new OpenType<?>[] { SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.DOUBLE } );
        }
        catch ( OpenDataException e )
        {
            throw new ExceptionInInitializerError( e );
        }
    }

    private long count;
    private long total;
    private long min;
    private long max;

    public StatisticsAccumulator()
    {
        reset();
    }

    public synchronized void accumulate( long value )
    {
        count++;
        total += value;
        min = Math.min( min, value );
        max = Math.max( max, value );
    }

    public synchronized void reset()
    {
        count = 0;
        total = 0;
        // Extreme starting values let the first value set both bounds: after reset, accumulating 5
        // gives min(Long.MAX_VALUE, 5) = 5 and max(Long.MIN_VALUE, 5) = 5.
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
    }

    /** With no values yet, min, max and mean are 0. */
    public synchronized CompositeData toCompositeData()
    {
        final boolean empty = count == 0;
        try
        {
            // For values 2, 3 and 7 the data holds count 3, total 12, min 2, max 7 and mean 4.0.
            // Casting before dividing keeps fractions, so total 10 over count 4 gives 2.5, not 2.
            // Without the empty check the starting values from reset would be reported.
            return new CompositeDataSupport( TYPE, ITEMS, new Object[] { count, total, empty ? 0L : min, empty ? 0L : max,
                                                                         empty ? 0.0 : (double) total / count } );
        }
        catch ( OpenDataException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
