/*
 * Static angle conversions; convert is the same as toDegrees, so Math.PI gives 180.0.
 * Floating-point rounding can leave a degree-radian round trip off in its last bits.
 */
package com.aspose.diagram.support;

/**
 * Converts angles between radians (as diagram cells hold them) and degrees.
 */
public final class AngleConverter {

    private AngleConverter() {
    }

    /**
     * Radians to degrees.
     */
    public static double convert(double radians) {
        return toDegrees(radians);
    }

    public static double toDegrees(double radians) {
        return radians * 180.0 / Math.PI;
    }

    public static double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }
}
