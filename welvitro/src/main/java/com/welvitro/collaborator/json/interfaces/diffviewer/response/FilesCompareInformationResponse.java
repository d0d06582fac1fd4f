/*
 * Returns the per-file compare information as a list of FilesCompareInformation entries. The list
 * is held by reference, so changes made to it after it is set show up in what is read back or
 * serialized.
 */
package com.welvitro.collaborator.json.interfaces.diffviewer.response;

import com.welvitro.collaborator.json.interfaces.diffviewer.FilesCompareInformation;
import java.util.List;

public class FilesCompareInformationResponse {
    private List<FilesCompareInformation> filesCompareInformationList;

    public List<FilesCompareInformation> getFilesCompareInformationList() {
        return filesCompareInformationList;
    }

    public void setFilesCompareInformationList(List<FilesCompareInformation> filesCompareInformationList) {
        this.filesCompareInformationList = filesCompareInformationList;
    }
}
