/*
 * A BaseVersionDescriptor that also names the PreviousVersionDescriptor it was based on; it is
 * read-only, so reflection fills it.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public class VersionDescriptor extends BaseVersionDescriptor {
    private PreviousVersionDescriptor baseVersion;

    public PreviousVersionDescriptor getBaseVersion() {
        return baseVersion;
    }
}
