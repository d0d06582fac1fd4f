/*
 * Narrows a version location to one cell by sheet name, row and column, with the inherited review
 * id, path and version id.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public class CellLocation extends VersionLocation {
    private Integer column;
    private Integer row;
    private String sheet;

    public Integer getColumn() {
        return column;
    }

    public Integer getRow() {
        return row;
    }

    public String getSheet() {
        return sheet;
    }
}
