/*
 * Holds an old id and a new id, both Strings, plus a list of config strings; it offers getters
 * only and does no validation.
 */
package com.welvitro.collaborator.json.interfaces.scm.request;

import java.util.List;

public class P4UpdateChangelistRequest {
    private List<String> configList;
    private String newId;
    private String oldId;

    public List<String> getConfigList() {
        return configList;
    }

    public String getNewId() {
        return newId;
    }

    public String getOldId() {
        return oldId;
    }
}
