/*
 * Narrows a version location to a named label within it.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public class LabelLocation extends VersionLocation {
    private String label;

    public String getLabel() {
        return label;
    }
}
