/*
 * exists is true only for directories, not plain files. create returns quietly when the directory
 * already exists. It throws IOException when mkdirs fails, including when a plain file already
 * holds the path.
 */
package com.aspose.diagram.support;

import java.io.File;
import java.io.IOException;

/**
 * Directory helpers.
 */
public final class Directory {

    private Directory() {
    }

    public static boolean exists(String path) {
        return new File(path).isDirectory();
    }

    /**
     * Creates the directory and any missing parents.
     */
    public static void create(String path) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create directory " + path);
        }
    }
}
