/*
 * Builds the source text recorded for a web-interface user's log-in, log-out or activity,
 * inserting the remote address into a fixed label.
 */
package com.welvitro.ccollab.datamodel;

/**
 * Helpers for the licence records kept about users.
 */
public final class LicenseUtils {
    private LicenseUtils() {
    }

    /**
     * The source recorded with a log-in, log-out or activity of a user of the web interface,
     * e.g. "Web UI (10.0.0.5)".
     */
    public static String getWebUISourceWithAddress(String remoteAddress) {
        return "Web UI (" + remoteAddress + ")";
    }
}
