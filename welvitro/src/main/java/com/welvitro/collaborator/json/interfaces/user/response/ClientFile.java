/*
 * A local file path paired with a list of ClientFileDefect; the same type appears both under a
 * changelist and directly under ClientScmMaterials.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.user.ClientFileDefect;
import java.util.List;

public class ClientFile {
    private List<ClientFileDefect> defects;
    private String localFile;

    public List<ClientFileDefect> getDefects() {
        return defects;
    }

    public void setDefects(List<ClientFileDefect> defects) {
        this.defects = defects;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }
}
