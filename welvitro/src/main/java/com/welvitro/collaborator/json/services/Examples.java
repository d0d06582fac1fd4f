/*
 * Every command here is marked @NoAuthRequired. echo and dateEcho return the same type they take,
 * so a caller can compare input and output directly; doNothing and simulateError return nothing.
 */
package com.welvitro.collaborator.json.services;

import com.welvitro.collaborator.json.interfaces.examples.request.DateEchoRequest;
import com.welvitro.collaborator.json.interfaces.examples.request.EchoRequest;
import com.welvitro.collaborator.json.interfaces.examples.request.SimulateErrorRequest;
import com.welvitro.collaborator.json.interfaces.examples.response.LoggedInResponse;

/**
 * Commands for trying out the API: login check, echo, date echo, a no-op and a simulated error.
 */
public interface Examples {
    @NoAuthRequired
    LoggedInResponse checkLoggedIn();

    @NoAuthRequired
    EchoRequest echo(EchoRequest req);

    @NoAuthRequired
    DateEchoRequest dateEcho(DateEchoRequest req);

    @NoAuthRequired
    void doNothing();

    @NoAuthRequired
    void simulateError(SimulateErrorRequest req);
}
