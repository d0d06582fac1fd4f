/*
 * Supplies traceEnd for IMetrics implementations by forwarding to trace with the event type "end".
 */
package com.welvitro.ccollab.webclient.common.metrics;

public abstract class AbstractMetricsImpl implements IMetrics
{
    @Override
    public void traceEnd( String subSystem, String eventGroup )
    {
        trace( subSystem, eventGroup, "end" );
    }
}
