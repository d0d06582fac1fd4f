/*
 * Selects integrations by a list of ids, a token and an enabledOnly flag; all of them are
 * nullable.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

public class RemoteSystemIntegrationsRequest {
    private List<Integer> ids;
    private String token;
    private Boolean enabledOnly;

    public List<Integer> getIds() {
        return ids;
    }

    public String getToken() {
        return token;
    }

    /**
     * Fixes the JSON name for this is-prefixed getter on a Boolean wrapper.
     */
    @JsonProperty("enabledOnly")
    public Boolean isEnabledOnly() {
        return enabledOnly;
    }
}
