/*
 * Overrides each protected hook of GWT's RpcRequestBuilder only to call the superclass, adding no
 * behavior. Redeclaring the methods in this package makes them accessible to other classes here
 * under Java's protected rules. That lets a wrapper forward each step to an inner builder of this
 * type.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.user.client.rpc.RpcRequestBuilder;

public class ExtensibleRpcRequestBuilder extends RpcRequestBuilder
{
    @Override
    protected RequestBuilder doCreate(String serviceEntryPoint)
    {
        return super.doCreate(serviceEntryPoint);
    }

    @Override
    protected void doFinish(RequestBuilder rb)
    {
        super.doFinish(rb);
    }

    @Override
    protected void doSetCallback(RequestBuilder rb, RequestCallback callback)
    {
        super.doSetCallback(rb, callback);
    }

    @Override
    protected void doSetContentType(RequestBuilder rb, String contentType)
    {
        super.doSetContentType(rb, contentType);
    }

    @Override
    protected void doSetRequestData(RequestBuilder rb, String data)
    {
        super.doSetRequestData(rb, data);
    }

    @Override
    protected void doSetRequestId(RequestBuilder rb, int id)
    {
        super.doSetRequestId(rb, id);
    }
}
