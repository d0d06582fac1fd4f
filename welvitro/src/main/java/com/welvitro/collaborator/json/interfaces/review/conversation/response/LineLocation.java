/*
 * Narrows a version location to one line number within that version.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public class LineLocation extends VersionLocation {
    private Integer lineNumber;

    public Integer getLineNumber() {
        return lineNumber;
    }
}
