/*
 * Builds requests for cacheable calls by encoding the call into the URL query so it can go out as
 * a GET. It falls back to a POST to the bare entry point when the URL exceeds 2000 characters.
 * Every request carries a client timestamp header. With FINE logging on, the echoed timestamp in
 * the response tells whether the response came from a cache or should be timed as a fresh call.
 * The service interface name and serialization policy strong name are sent as headers on every
 * request, GET or POST.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApi;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheRpcRequestBuilder extends RpcRequestBuilderWrapper
{
    private static final Logger LOGGER = Logger.getLogger(CacheRpcRequestBuilder.class.getName());

    private final IServerApiCall<?> call;
    private final String serializationPolicyStrongName;

    public CacheRpcRequestBuilder(ExtensibleRpcRequestBuilder inner, IServerApiCall<?> call, String serializationPolicyStrongName)
    {
        super(inner);
        this.call = call;
        this.serializationPolicyStrongName = serializationPolicyStrongName;
    }

    @Override
    protected RequestBuilder doCreate(String serviceEntryPoint)
    {
        StringBuilder url = new StringBuilder(serviceEntryPoint);
        url.append('?').append(call.encodeCallAsQuery());
        // Production mode adds the permutation strong name, so the URL differs per compiled
        // permutation; dev mode adds a random number, so each URL is new.
        if(GWT.isProdMode())
            url.append("&psn=").append(GWT.getPermutationStrongName());
        else
            url.append("&devModeAvoidCache=").append(Math.round(Math.random() * Integer.MAX_VALUE));

        RequestBuilder requestBuilder;
        // Example: a 2001-character URL goes out as a POST to serviceEntryPoint with a warning,
        // while 2000 characters or fewer stays a GET with the full URL.
        if(url.length() > 2000)
        {
            if(LOGGER.isLoggable(Level.WARNING))
                LOGGER.warning("API call too long to cache: " + url);
            requestBuilder = new RequestBuilder(RequestBuilder.POST, serviceEntryPoint);
        }
        else
            requestBuilder = new RequestBuilder(RequestBuilder.GET, url.toString());

        return requestBuilder;
    }

    @Override
    protected void doSetCallback(RequestBuilder rb, RequestCallback callback)
    {
        long timestamp;
        timestamp = System.currentTimeMillis();
        // A response whose echoed value differs from this one is counted as cached below.
        rb.setHeader("X-SmartBear-ClientTimestamp", Long.toString(timestamp));
        super.doSetCallback(
            rb,
            new RequestCallbackWrapper(callback)
            {
                @Override
                public void onResponseReceived(Request request, Response response)
                {
                    final long endTime;
                    // The end time is taken before the wrapped callback runs, so the measured time
                    // excludes the caller's processing; -1 marks it as unused.
                    if(LOGGER.isLoggable(Level.FINE))
                        endTime = System.currentTimeMillis();
                    else
                        endTime = -1;
                    super.onResponseReceived(request, response);
                    if(LOGGER.isLoggable(Level.FINE))
                    {
                        // Parsing runs after the wrapped callback has already received the
                        // response, and it requires both headers to be present whenever FINE
                        // logging is on.
                        long serverTimestamp = Long.parseLong(response.getHeader("X-SmartBear-ClientTimestamp"));
                        boolean cached = timestamp != serverTimestamp;
                        long serverProcessingTime = Long.parseLong(response.getHeader("X-SmartBear-ServerProcessingTime"));
                        if(cached)
                            LOGGER.fine("Server API call response to " + call.getMethodName() + " was cached, saving at least " + serverProcessingTime + " milliseconds of server processing time (and unknown amount of network time)");
                        else
                            TimeLoggingRpcRequestBuilder.logApiTime(call, response, timestamp, endTime);
                    }
                }
            }
        );
    }

    @Override
    protected void doFinish(RequestBuilder rb)
    {
        super.doFinish(rb);
        rb.setHeader("X-SmartBear-ServiceInterfaceName", IUnversionedClientApi.class.getName());
        rb.setHeader("X-SmartBear-GwtSerializationPolicyStrongName", serializationPolicyStrongName);
    }
}
