/*
 * Holds a style sheet's cells as name-to-value maps, as VsdxParser reads them, plus the IDs of the
 * styles it draws from.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.List;
import java.util.Map;

/**
 * A style sheet of the document. A style takes its text, fill and line cells from the styles named
 * by TextStyleID, FillStyleID and LineStyleID (see Vsdx.mergeStyles); the *_PROPS lists name the
 * cells of each kind.
 */
public class VsdxStyle {
    /**
     * The three lists share no name, so text, fill and line styles never set the same cell; names
     * with no VsdxShape field, such as LeftMargin, are dropped when applied to a shape.
     */
    public static final List<String> TEXTSTYLE_PROPS = List.of("LeftMargin", "RightMargin", "TopMargin",
            "BottomMargin", "VerticalAlign", "TextBkgnd", "TextBkgndTrans", "TextDirection", "DefaultTabStop",
            "QuickStyleFontColor", "QuickStyleFontMatrix");
    public static final List<String> FILLSTYLE_PROPS = List.of("FillForegnd", "FillForegndTrans", "FillBkgnd",
            "FillBkgndTrans", "FillPattern", "FillGradientEnabled", "FillGradientDir", "FillGradientAngle",
            "QuickStyleFillColor", "QuickStyleFillMatrix", "QuickStyleVariation");
    public static final List<String> LINESTYLE_PROPS = List.of("LineWeight", "LineColor", "LineColorTrans",
            "LinePattern", "LineCap", "Rounding", "CompoundType", "BeginArrow", "BeginArrowSize", "EndArrow",
            "EndArrowSize", "QuickStyleLineColor", "QuickStyleLineMatrix");

    public String ID, TextStyleID, FillStyleID, LineStyleID;
    /**
     * characterValues and paragraphValues stay null when the sheet lacks that section.
     */
    public Map<String, String> cellValues, characterValues, paragraphValues;
    public VsdxGradientStops fillGradientValues;
}
