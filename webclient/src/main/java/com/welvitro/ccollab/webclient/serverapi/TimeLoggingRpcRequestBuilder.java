/*
 * Times each server API request by swapping the response callback that the inner builder would
 * attach for one that reads the clock when the response arrives, forwards the response, and then
 * logs the elapsed time. logApiTime splits that time into server and network shares using a
 * processing-time header sent by the server. Every other builder step passes straight to the inner
 * builder.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;

import java.util.logging.Logger;

/**
 * Measures how much time the server API calls take
 * 
 */
public class TimeLoggingRpcRequestBuilder extends RpcRequestBuilderWrapper {
    private static final Logger LOGGER = Logger.getLogger(TimeLoggingRpcRequestBuilder.class.getName());
    private final IServerApiCall<?> call;

    /**
     * Constructor
     * 
     * @param call The API call to log timing information
     * @param inner The inner builder wrapped
     */
    public TimeLoggingRpcRequestBuilder(IServerApiCall<?> call, ExtensibleRpcRequestBuilder inner) {
        super(inner);
        this.call = call;
    }

    @Override
    protected void doSetCallback(RequestBuilder rb, final RequestCallback callback) {
        // The measured span starts when the callback is attached to the request builder.
        final long startTime = System.currentTimeMillis();

        RequestCallback wrappedCallback = new RequestCallbackWrapper(callback) {

            @Override
            public void onResponseReceived(Request request, Response response) {
                // The end time is read before delegating, so the inner callback's own handling is
                // not counted. Errors go to onError, which is not overridden, so they are never
                // timed.
                long endTime = System.currentTimeMillis();

                super.onResponseReceived(request, response); // delegate

                logApiTime(call, response, startTime, endTime);
            }
        };

        super.doSetCallback(rb, wrappedCallback);
    }

    static void logApiTime(IServerApiCall<?> call, Response response, final long startTime, final long endTime) {
        final long totalTime = endTime - startTime;
        String header = response.getHeader("X-SmartBear-ServerProcessingTime");
        // If the response lacks the header, nothing is logged.
        if (header == null) {
            return;
        }
        long serverTime = Long.parseLong(header);
        // For example, a total of 200 ms with a header value of 150 gives 150 / 200 * 100 = 75%
        // server, which leaves 25% network.
        int serverPercent = Math.round((float) serverTime / (float) totalTime * 100.0F);
        int networkPercent = 100 - serverPercent;

        LOGGER.fine("Server API call " + call.getMethodName() + " took " + totalTime + " milliseconds ("
                + serverPercent + "% server, " + networkPercent + "% network)");
    }
}
