package com.welvitro.collaborator.json.interfaces.serverinfo.response;

/**
 * Single-getter contract returning the minimum Java client build as a boxed Integer.
 */
public interface MinimumJavaClientBuildResponse {
    Integer getMinimumJavaClientBuild();
}
