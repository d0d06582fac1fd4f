/*
 * Holds one URL string, readable through its getter but with no setter.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin.request;

public class ExternalUrlRequest {
    private String url;

    public String getUrl() {
        return url;
    }
}
