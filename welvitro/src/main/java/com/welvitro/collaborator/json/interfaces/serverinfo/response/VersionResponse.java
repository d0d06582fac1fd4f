package com.welvitro.collaborator.json.interfaces.serverinfo.response;

/**
 * Single-getter contract: an implementing type supplies the version as a String.
 */
public interface VersionResponse {
    String getVersion();
}
