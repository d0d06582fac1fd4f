/*
 * Records metric trace events. In a running browser client, each event goes to the browser
 * console's debug output together with the module name and the current time. Outside the client it
 * goes to GWT.log as a three-line message.
 */
package com.welvitro.ccollab.webclient.common.metrics;

import com.google.gwt.core.client.Duration;
import com.google.gwt.core.client.GWT;

import javax.inject.Singleton;

@Singleton
public class GwtLightweightMetrics extends AbstractMetricsImpl implements IMetrics
{
    @Override
    public void trace( String subSystem, String eventGroup, String eventType )
    {
        if ( GWT.isClient() )
        {
            // Duration.currentTimeMillis returns a double, which matches the double parameter of
            // the native method.
            logEvent( GWT.getModuleName(), subSystem, eventGroup, Duration.currentTimeMillis(), eventType );
        }
        else
        {
            // Outside the browser, fall back to GWT's own logging.
            GWT.log( "subSystem = " + subSystem + '\n' +
                    "eventGroup = " + eventGroup+ '\n' +
                    "eventType" + eventType );
        }
    }

    /**
     * A JSNI method that hands its whole arguments object to console.debug, and only when a
     * console exists, so browsers without one get no output and no error.
     */
    private native void logEvent( String moduleName, String subSystem, String eventGroup, double timeMillis, String eventType )
    /*-{
        if (typeof $wnd.console !== 'undefined') {
                $wnd.console.debug( arguments );
        }
    }-*/;
}
