/*
 * Mutable holder for a list of path strings; paths stays null until setPaths is called.
 */
package com.welvitro.collaborator.json.interfaces.review.materials.response;

import java.util.List;

public class LocalFilesResponse {
    private List<String> paths;

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}
