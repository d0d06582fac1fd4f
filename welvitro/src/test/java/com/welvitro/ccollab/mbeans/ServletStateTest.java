/*
 * Drives the ServletState MBean over the shared ServletStateManager.INSTANCE. It resets the
 * statistics, registers three servlet hits of 40, 10 and 70, reads the execution times back as
 * CompositeData, and resets again.
 */
package com.welvitro.ccollab.mbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.cache.ServletStateManager;

class ServletStateTest
{
    @Test
    void servletTimesAreAccumulatedAndResetThroughTheMBean()
    {
        final ServletState mbean = new ServletState();
        // INSTANCE is shared, so this reset clears hits from any earlier code before the counts
        // are checked.
        mbean.resetServletStatistics();
        CompositeData empty = mbean.getServletExecutionTime();
        assertEquals( 0L, empty.get( "count" ) );
        assertEquals( 0L, empty.get( "max" ) );

        ServletStateManager.INSTANCE.registerWebAppServletHit( 40 );
        ServletStateManager.INSTANCE.registerWebAppServletHit( 10 );
        ServletStateManager.INSTANCE.registerWebAppServletHit( 70 );
        final CompositeData times = mbean.getServletExecutionTime();
        assertEquals( 3L, mbean.getWebAppServletHitCount() );
        assertEquals( 3L, times.get( "count" ) );
        // 40 + 10 + 70 = 120 over 3 hits. The minimum is 10, the maximum 70, and the mean is 120 /
        // 3 = 40.0 as a double.
        assertEquals( 120L, times.get( "total" ) );
        assertEquals( 10L, times.get( "min" ) );
        assertEquals( 70L, times.get( "max" ) );
        assertEquals( 40.0, times.get( "mean" ) );

        mbean.resetServletStatistics();
        // A reset through the MBean clears the singleton's totals as well, not only the MBean's
        // view of them.
        assertEquals( 0L, mbean.getServletExecutionTime().get( "total" ) );
    }
}
