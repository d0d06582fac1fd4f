/*
 * Holds a String-to-String map of system global values; the map is stored and returned by
 * reference and may be null.
 */
package com.welvitro.collaborator.json.interfaces.serverinfo.response;

import java.util.Map;

public class SystemGlobalValuesResponse {
    private Map<String,String> systemGlobalValues;

    public Map<String,String> getSystemGlobalValues() {
        return systemGlobalValues;
    }

    public void setSystemGlobalValues(Map<String,String> systemGlobalValues) {
        this.systemGlobalValues = systemGlobalValues;
    }
}
