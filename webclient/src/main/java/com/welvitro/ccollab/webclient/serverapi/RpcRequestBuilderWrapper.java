package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;

/**
 * Simple implementation of {@link ExtensibleRpcRequestBuilder} that delegates all calls to an
 * internal builder.
 * 
 */
public abstract class RpcRequestBuilderWrapper extends ExtensibleRpcRequestBuilder {

    /**
     * Every hook forwards to this builder. Subclasses override a single hook and call super to add
     * behaviour around it, so wrappers can be stacked.
     */
    private final ExtensibleRpcRequestBuilder inner;

    /**
     * Creates an {@link RpcRequestBuilderWrapper} for the given internal builder.
     * 
     * @param inner The {@link ExtensibleRpcRequestBuilder} wrapped.
     */
    public RpcRequestBuilderWrapper(ExtensibleRpcRequestBuilder inner) {
        this.inner = inner;
    }

    /**
     * Returns the inner builder this builder is wrapping around.
     * 
     * @return the inner builder this builder is wrapping around
     */
    protected ExtensibleRpcRequestBuilder getInner() {
        return inner;
    }

    /**
     * Any hook a subclass does not override behaves exactly as the inner builder's hook.
     */
    @Override
    protected RequestBuilder doCreate(String serviceEntryPoint) {
        return inner.doCreate(serviceEntryPoint);
    }

    @Override
    protected void doFinish(RequestBuilder rb) {
        inner.doFinish(rb);
    }

    @Override
    protected void doSetCallback(RequestBuilder rb, RequestCallback callback) {
        inner.doSetCallback(rb, callback);
    }

    @Override
    protected void doSetContentType(RequestBuilder rb, String contentType) {
        inner.doSetContentType(rb, contentType);
    }

    @Override
    protected void doSetRequestData(RequestBuilder rb, String data) {
        inner.doSetRequestData(rb, data);
    }

    @Override
    protected void doSetRequestId(RequestBuilder rb, int id) {
        inner.doSetRequestId(rb, id);
    }

}
