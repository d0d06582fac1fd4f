/*
 * Adds comment text to CellLocation's review id, path, version id, sheet, row and column.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.CellLocation;

public class CellCommentRequest extends CellLocation {
    private String comment;

    public String getComment() {
        return comment;
    }
}
