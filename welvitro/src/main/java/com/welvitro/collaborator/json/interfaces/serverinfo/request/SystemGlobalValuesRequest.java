/*
 * Lists the names of the requested system global values as Strings, readable through a getter
 * only.
 */
package com.welvitro.collaborator.json.interfaces.serverinfo.request;

import java.util.List;

public class SystemGlobalValuesRequest {
    private List<String> systemGlobalValuesNames;

    public List<String> getSystemGlobalValuesNames() {
        return systemGlobalValuesNames;
    }
}
