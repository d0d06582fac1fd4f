/*
 * Plain holder of a theme style's values as strings and colour descriptions; it has no logic, and
 * every field is null until set.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.List;

/**
 * A fill, line, font or line-end style of a theme. The *Properties fields hold the theme's colour
 * (a label such as "phClr" or "accent1" plus modifiers); the colour fields hold the colours
 * resolved for the last shape looked up.
 */
public class VsdxShapeStyle {
    public VsdxColorProperties FillForegroundProperties, FillBackgroundProperties, LineProperties, FontProperties;
    public List<VsdxColorProperties> gradientStopsProperties;
    public List<String> gradientStopColors;
    /**
     * Overwritten for each shape looked up, so read them before the next lookup.
     */
    public String FillForegroundColor, FillBackgroundColor, LineColor, FontColor;
    public String FillGradientEnabled, FillGradientDir, FillGradientAngle, FillPattern;
    public String LineCap, LineCompoundType, LineWeight;
    public String BeginArrow, BeginArrowSize, EndArrow, EndArrowSize, LinePattern;
}
