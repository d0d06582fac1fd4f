package com.welvitro.collaborator.json.interfaces.serverinfo.response;

/**
 * Single-getter contract returning the server build as a boxed Integer.
 */
public interface ServerBuildResponse {
    Integer getServerBuild();
}
