/*
 * Plain data for one line of text: either Text in one font or a list of formatted Parts, plus
 * optional paragraph settings; it has no logic of its own.
 */
package inform.agent.schemes;

import java.awt.Color;
import java.util.ArrayList;

/**
 * One line of a text block. A plain line has Text in one font; a line of formatted text has
 * Parts, each with its own font, and may carry paragraph settings. Sizes are millimetres.
 */
public class RectTextLine {

    public static class ParagraphLine {
        public double firstIndent;
        public double leftIndent;
        public double rightIndent;
        public double spaceBefore;
        public double spaceAfter;
    }

    /**
     * fontStyle bits: 1 bold, 2 italic, 4 underline, 8 strikethrough. ssScript 1 superscript,
     * 2 subscript.
     */
    public static class PartTextLine {
        public String text;
        /**
         * Parts default to Arial like the line itself; text has no default and starts as null.
         */
        public String fontName = "Arial";
        public int fontStyle;
        public double fontHeight;
        public Color fontColor;
        public int ssScript;
    }

    public String Text = "";
    public String FontName = "Arial";
    public int FontStyle;
    public double SideY;
    public ArrayList<PartTextLine> Parts = new ArrayList<>();
    /**
     * Null unless the line carries paragraph settings, so code that reads it must check for null
     * first.
     */
    public ParagraphLine paragraphLine;
}
