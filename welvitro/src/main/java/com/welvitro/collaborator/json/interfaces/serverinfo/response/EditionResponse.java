package com.welvitro.collaborator.json.interfaces.serverinfo.response;

/**
 * Single-getter contract: an implementing type supplies the edition as a String.
 */
public interface EditionResponse {
    String getEdition();
}
