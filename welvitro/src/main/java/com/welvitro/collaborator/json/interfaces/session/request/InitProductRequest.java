/*
 * Carries license codes and a license type as plain Strings, readable through getters only.
 */
package com.welvitro.collaborator.json.interfaces.session.request;

public class InitProductRequest {
    private String licenseCodes;
    private String licenseType;

    public String getLicenseCodes() {
        return licenseCodes;
    }

    public String getLicenseType() {
        return licenseType;
    }
}
