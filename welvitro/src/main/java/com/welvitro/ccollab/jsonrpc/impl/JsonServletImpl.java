/*
 * Serves JSON-RPC requests using one JsonService, which makeService builds when the servlet is
 * constructed.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.jsonrpc.BaseJsonServlet;
import com.welvitro.ccollab.jsonrpc.JsonService;

/**
 * Servlet used for handling json-rpc requests.
 */
public class JsonServletImpl extends BaseJsonServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Set during field initialization, so each servlet instance keeps the same service for its
     * whole lifetime; transient keeps it out of serialized state.
     */
    private final transient JsonService service = makeService();

    @Override
    public JsonService getService() {
        return service;
    }
}
