/*
 * Fixed reference resolution of 96 pixels per inch, so one inch, or 72 points, is 96 pixels.
 */
package com.aspose.diagram.support;

/**
 * The resolution that pixel sizes refer to.
 */
public final class DpiProvider {

    /**
     * Pixels per inch of the reference device (the common screen resolution).
     */
    private static final double DPI = 96.0;

    private DpiProvider() {
    }

    public static double getDpi() {
        return DPI;
    }
}
