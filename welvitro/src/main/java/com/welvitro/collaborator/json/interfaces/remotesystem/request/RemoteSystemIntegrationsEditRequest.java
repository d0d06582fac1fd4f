/*
 * Pairs a list of integration ids with one map of untyped params. The map values are plain Objects
 * that readers must cast.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

import java.util.List;
import java.util.Map;

public class RemoteSystemIntegrationsEditRequest {
    private List<Integer> ids;
    private Map<String, Object> params;

    public List<Integer> getIds() {
        return ids;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
