/*
 * Narrows a version location to a point on a page by x and y, keeping the inherited review id,
 * path and version id.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public class CoordinateLocation extends VersionLocation {
    private Integer page;
    private Integer x;
    private Integer y;

    public Integer getPage() {
        return page;
    }

    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }
}
