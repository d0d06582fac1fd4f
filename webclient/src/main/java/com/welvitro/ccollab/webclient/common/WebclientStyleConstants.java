package com.welvitro.ccollab.webclient.common;

/**
 * Stylesheet constants. There are no stylesheets here, just values matching the
 * stylesheets so that they can be used from code.
 */
public class WebclientStyleConstants {
    /**
     * Z-index ladder: under -1, over 100, local popup 300, view panel 500, global popup 1000,
     * top-most 2000. Keep this order when changing any of them.
     */
    public static int getUnderIndex() {
        return -1;
    }
        
    public static int getOverIndex() {
        return 100;
    }

    /**
     * A Z-Index which puts things under popups created by {@link GlobalPopupHelper}.
     */
    public static int getLocalPopupIndex() {
        return 300;
    }

    /**
     * Sitting above the center panel.
     */
    public static int getViewPanelPopupIndex() {
        return 500;
    }
    
    /**
     * A Z-Index which puts things over popups created by {@link GlobalPopupHelper}.
     * This also goes over things like a vertical splitter or view panel.
     */
    public static int getGlobalPopupIndex() {
        return 1000;
    }
    
    public static int getTopMostIndex() {
        return 2000;
    }
    
    /**
     * @return the font size in points used for changelist table elements.
     * These values are used internally in scenarios where we do UI calculations.
     */
    public static int getChangelistTableFontSizePt() {
        // Must stay equal to the stylesheet value, since code that does layout calculations reads
        // this number instead of the CSS.
        return 8;
    }
}
