package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.http.client.RequestBuilder;

/**
 * Adds a header with a window id to every request.
 * 
 */
public class WindowIdRequestBuilderWrapper extends RpcRequestBuilderWrapper {

    /**
     * Fixed once when the class initializes, so every request carries the same id.
     */
    private static final String WINDOW_ID;

    static {
        // the digits after "0." of a random number form the id
        String id = Double.toString(Math.random());
        // For example, "0.4172" becomes the id "4172".
        assert id.startsWith("0.");
        id = id.substring(2);
        WINDOW_ID = id;
    }

    /**
     * Creates an {@link WindowIdRequestBuilderWrapper} for the given internal builder.
     * 
     * @param inner The {@link ExtensibleRpcRequestBuilder} wrapped.
     */
    public WindowIdRequestBuilderWrapper(ExtensibleRpcRequestBuilder inner) {
        super(inner);
    }

    @Override
    protected void doFinish(RequestBuilder rb) {
        super.doFinish(rb);

        // The header is set after the inner builder's doFinish has run on the same RequestBuilder.
        rb.setHeader("X-SmartBear-WindowId", WINDOW_ID);
    }
}
