/*
 * Carries one string to be echoed back, or null when it is omitted.
 */
package com.welvitro.collaborator.json.interfaces.examples.request;

public class EchoRequest {
    private String echo;

    public String getEcho() {
        return echo;
    }
}
