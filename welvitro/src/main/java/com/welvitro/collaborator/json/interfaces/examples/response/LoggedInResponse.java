/*
 * Contract for responses that report login state; implementers serialize it under the name
 * loggedIn.
 */
package com.welvitro.collaborator.json.interfaces.examples.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface LoggedInResponse {
    @JsonProperty("loggedIn")
    Boolean isLoggedIn();
}
