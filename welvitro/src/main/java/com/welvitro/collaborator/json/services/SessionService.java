/*
 * getLoginTicket, authenticate and setMetadata are marked @NoAuthRequired; login and logout are
 * not. authenticate, login and logout all take the same AuthenticationRequest type.
 */
package com.welvitro.collaborator.json.services;

import com.welvitro.collaborator.json.interfaces.session.Metadata;
import com.welvitro.collaborator.json.interfaces.session.request.AuthenticationRequest;
import com.welvitro.collaborator.json.interfaces.session.request.LoginTicketRequest;
import com.welvitro.collaborator.json.interfaces.session.response.LoginTicketResponse;

/**
 * Login tickets, authentication of a batch, client metadata, login and logout.
 */
public interface SessionService {
    @NoAuthRequired
    LoginTicketResponse getLoginTicket(LoginTicketRequest request);

    @NoAuthRequired
    void authenticate(AuthenticationRequest req);

    @NoAuthRequired
    void setMetadata(Metadata data);

    void logout(AuthenticationRequest req);

    void login(AuthenticationRequest req);
}
