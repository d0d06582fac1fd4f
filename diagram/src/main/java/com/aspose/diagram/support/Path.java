/*
 * Static path helpers. combine joins with the platform separator through File. getFileName accepts
 * both slashes on any platform: with no separator, i is -1 and the whole string comes back, and a
 * trailing separator gives an empty name.
 */
package com.aspose.diagram.support;

import java.io.File;

/**
 * File path helpers.
 */
public final class Path {

    private Path() {
    }

    public static String combine(String directory, String name) {
        return new File(directory, name).getPath();
    }

    /**
     * The part after the last directory separator (either slash).
     */
    public static String getFileName(String path) {
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }
}
