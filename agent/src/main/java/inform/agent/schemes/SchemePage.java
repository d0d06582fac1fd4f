/*
 * Holds one page's identity and settings, filled by SchemeParser.readPage and written back by
 * SchemeParser.store in the same tag layout.
 */
package inform.agent.schemes;

import java.awt.Color;

/**
 * A page of a scheme: its place among the pages (order), its extent in millimetres, background
 * colour and print layout (null: the scheme's). A page can serve as the background page of others
 * (backPageId, -1 for none).
 */
public class SchemePage {
    private final double id;
    private final String caption;
    private final int order;

    public Color BkColor;
    public double SchemePageLeft;
    public double SchemePageBottom;
    /**
     * The defaults describe an A4 portrait sheet of 210 by 297 mm until tag 5 overrides them.
     */
    public double SchemePageWidth = 210;
    public double SchemePageHeight = 297;
    public double backPageId = -1;
    public boolean isBackPage;
    public SchemePageLayout pageLayout;

    public SchemePage(double id, String caption, int order) {
        this.id = id;
        this.caption = caption;
        this.order = order;
    }

    public String getCaption() {
        return caption;
    }

    public int getOrder() {
        return order;
    }

    /**
     * The page's ID as the layers' PageId names it: a whole number.
     */
    public double getNormalizeId() {
        // Math.rint rounds halves to even, so 2.4 and 2.5 both give 2 while 3.5 gives 4. The
        // stored ID is this value cast to int.
        return Math.rint(id);
    }
}
