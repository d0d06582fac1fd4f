/*
 * Groups three lists of CodeDescription pairs whose names match the Character code fields of
 * AdminRoleConfigurationBase: finishReviewCode, otherDefectPrivilegesCode and
 * ownDefectPrivilegesCode. A caller can look up a stored code in the list of the same name to find
 * its description. The lists are stored and returned by reference, are not checked, and may be
 * null.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.response;

import java.util.List;

public class CodeDescriptionResponse {
    private List<CodeDescription> finishReviewCodes;
    private List<CodeDescription> otherDefectPrivilegesCodes;
    private List<CodeDescription> ownDefectPrivilegesCodes;

    public List<CodeDescription> getFinishReviewCodes() {
        return finishReviewCodes;
    }

    public void setFinishReviewCodes(List<CodeDescription> finishReviewCodes) {
        this.finishReviewCodes = finishReviewCodes;
    }

    public List<CodeDescription> getOtherDefectPrivilegesCodes() {
        return otherDefectPrivilegesCodes;
    }

    public void setOtherDefectPrivilegesCodes(List<CodeDescription> otherDefectPrivilegesCodes) {
        this.otherDefectPrivilegesCodes = otherDefectPrivilegesCodes;
    }

    public List<CodeDescription> getOwnDefectPrivilegesCodes() {
        return ownDefectPrivilegesCodes;
    }

    public void setOwnDefectPrivilegesCodes(List<CodeDescription> ownDefectPrivilegesCodes) {
        this.ownDefectPrivilegesCodes = ownDefectPrivilegesCodes;
    }
}
