/*
 * Exposes a few demonstration JSON-RPC calls on top of ServiceImpl. One checks whether the caller
 * is logged in, two return their request object unchanged, one does nothing, and one throws a
 * JsonError built from the code and message the client chose. Each call stands alone, and none
 * keeps state between calls.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.jsonrpc.impl.common.JsonError;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.examples.request.DateEchoRequest;
import com.welvitro.collaborator.json.interfaces.examples.request.EchoRequest;
import com.welvitro.collaborator.json.interfaces.examples.request.SimulateErrorRequest;
import com.welvitro.collaborator.json.interfaces.examples.response.LoggedInResponse;
import com.welvitro.collaborator.json.services.Examples;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for demonstrating some of the utility services supported by the framework.
 */
public class ExamplesImpl extends ServiceImpl implements Examples {

    @SuppressWarnings("unused")
    private static final Log log = LogFactory.getLog(ExamplesImpl.class);

    /**
     * Reads the authenticated user once when called; a null user means not logged in, and the
     * anonymous response returns that captured answer.
     */
    public LoggedInResponse checkLoggedIn() {
        final User user = getAuthedUser();
        final boolean isAuthed = user != null;

        return new LoggedInResponse() {
            public Boolean isLoggedIn() {
                return isAuthed;
            }
        };
    }

    public EchoRequest echo(EchoRequest req) {
        // An echo service. You should have seen this coming!
        return req;
    }

    public DateEchoRequest dateEcho(DateEchoRequest req) {
        // Echo a Date parameter back.
        return req;
    }
    
    public void doNothing() {
        // unimplemented
    }

    /**
     * The call never returns normally, and both the code and message come straight from the
     * request, so a client can make it raise any error it wants to test.
     */
    public void simulateError(SimulateErrorRequest req) {
        // Easily throw any JsonError type that the client asks for with a custom message to make it easy to test client code handling of them.
        throw new JsonError(req.getErrorCode(), req.getErrorMessage());
    }
}
