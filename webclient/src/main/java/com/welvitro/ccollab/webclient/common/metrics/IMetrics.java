/*
 * Contract for tracing metric events by subsystem, event group and event type; Guice binds it to
 * GwtLightweightMetrics by default.
 */
package com.welvitro.ccollab.webclient.common.metrics;

import com.google.inject.ImplementedBy;

@ImplementedBy( GwtLightweightMetrics.class )
public interface IMetrics
{
    void trace( String subSystem, String eventGroup, String eventType );

    void traceEnd( String subSystem, String eventGroup );
}
