package com.welvitro.collaborator.json.interfaces.session.response;

/**
 * Single-getter contract: an implementing type supplies the login ticket as a String.
 */
public interface LoginTicketResponse {
    String getLoginTicket();
}
