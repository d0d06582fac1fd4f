/*
 * Holds layout values that only SchemeParser.readLayout sets (the fields are package-private);
 * callers read them through the getters. A scheme always has a layout, while a page has one only
 * when its tag 7 was present. The defaults stay in place until a stored layout replaces the whole
 * object.
 */
package inform.agent.schemes;

/**
 * Print layout of a page, in millimetres. An inactive layout leaves the page size to the
 * drawing. Scale type 0 prints 1:1, 1 uses a fixed scale step (scalePage), 2 a free scale.
 * Format codes 4, 5 and 6 are A3, A4 and A5.
 */
public class SchemePageLayout {
    boolean active;
    /**
     * The defaults describe an A4 portrait sheet with 10 mm margins on every side, one page across
     * and one down.
     */
    int format = 5;
    boolean portrait = true;
    double width = 210;
    double height = 297;
    double leftField = 10;
    double rightField = 10;
    double topField = 10;
    double bottomField = 10;
    boolean fitOnPages;
    int hPageCount = 1;
    int vPageCount = 1;
    int scalePageType;
    int scalePage;
    /**
     * The factor used by the free scale type 2; it defaults to 1.
     */
    double scaleFloat = 1;

    public boolean getActive() {
        return active;
    }

    public int getFormat() {
        return format;
    }

    public boolean getPortrait() {
        return portrait;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getLeftField() {
        return leftField;
    }

    public double getRightField() {
        return rightField;
    }

    public double getTopField() {
        return topField;
    }

    public double getBottomField() {
        return bottomField;
    }

    public boolean getFitOnPages() {
        return fitOnPages;
    }

    public int getHPageCount() {
        return hPageCount;
    }

    public int getVPageCount() {
        return vPageCount;
    }

    public int getScalePageType() {
        return scalePageType;
    }

    public int getScalePage() {
        return scalePage;
    }

    public double getScaleFloat() {
        return scaleFloat;
    }
}
