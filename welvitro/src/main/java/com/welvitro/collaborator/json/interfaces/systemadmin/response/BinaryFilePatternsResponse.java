/*
 * Carries the binary file patterns as one string, with no splitting or parsing done here.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin.response;

public class BinaryFilePatternsResponse {
    private String binaryFilePatterns;

    public String getBinaryFilePatterns() {
        return binaryFilePatterns;
    }

    public void setBinaryFilePatterns(String binaryFilePatterns) {
        this.binaryFilePatterns = binaryFilePatterns;
    }
}
