/*
 * Wraps another builder and creates a GET whose URL is the entry point plus the call's encoded
 * query, leaving every other step to the wrapper base.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.http.client.RequestBuilder;

public class GetRpcRequestBuilder extends RpcRequestBuilderWrapper
{
    private final IServerApiCall<?> call;

    public GetRpcRequestBuilder(ExtensibleRpcRequestBuilder inner, IServerApiCall<?> call)
    {
        super(inner);
        this.call = call;
    }

    @Override
    protected RequestBuilder doCreate(String serviceEntryPoint)
    {
        return new RequestBuilder(RequestBuilder.GET, serviceEntryPoint + "?" + call.encodeCallAsQuery());
    }
}
