/*
 * One changelist inside ClientScmMaterials: its source-control id and the ClientFile entries
 * listed under it, each with its own defect list.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.List;

public class ClientAtomicChangelist {
    private List<ClientFile> clientFiles;
    private String scmId;

    public List<ClientFile> getClientFiles() {
        return clientFiles;
    }

    public void setClientFiles(List<ClientFile> clientFiles) {
        this.clientFiles = clientFiles;
    }

    public String getScmId() {
        return scmId;
    }

    public void setScmId(String scmId) {
        this.scmId = scmId;
    }
}
