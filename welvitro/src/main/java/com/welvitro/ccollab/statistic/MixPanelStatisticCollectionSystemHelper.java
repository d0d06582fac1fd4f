/*
 * Holds one static method and cannot be instantiated; getInitializeScript returns no script text,
 * so a page that inserts it gains nothing.
 */
package com.welvitro.ccollab.statistic;

/**
 * The browser side of usage statistics. Pages load no statistics library: the calls the pages
 * make are guarded by "typeof mixpanel != 'undefined'" and so do nothing, and the browser sends
 * nothing to any other address.
 */
public final class MixPanelStatisticCollectionSystemHelper {

    private MixPanelStatisticCollectionSystemHelper() {
    }

    /**
     * @return the script that sets up the statistics library in a page: none.
     */
    public static String getInitializeScript() {
        return "";
    }
}
