/*
 * Holds a Visio theme's color scheme, variants and style tables, builds one combined theme from
 * several parsed ones, and writes theme-derived fill, line, font and arrow values onto shapes.
 * constructTheme picks source themes by their ids and assembles a theme from their arrays, sharing
 * them rather than copying. applyStyleToShape walks a shape tree. For each shape it turns
 * quick-style matrix and color numbers into a style entry and a base color, resolves the entry's
 * color labels, and fills only the shape fields that VsdxUtils.isThemed reports as themed. Style
 * entries are shared objects whose computed colors are rewritten on every lookup.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.SchemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VsdxTheme {
    // Data properties
    public int Id, connectorSchemeId, effectSchemeId, colorSchemeId, fontSchemeId;
    /**
     * Used as quick-style color 8 and as the reference color for every contrast check in
     * evaluateContrastColor.
     */
    public String backgroundColor;

    /**
     * One theme variant: its style table is indexed by the last digit of a matrix value of 100 or
     * more, and its variation colors back color numbers above 8.
     */
    public static class VsdxVariant {
        public static class VsdxVariantStyle {
            public int fillId, lineId, fontId;
        }
        /**
         * When set, color numbers from 9 to 199 all resolve to varColor1 instead of a per-digit
         * variation color.
         */
        public boolean isMonotone = false;
        public List<VsdxVariantStyle> variantStyles = new ArrayList<>();
        /**
         * Keyed "varColor" plus a number, as built in getColorFromMatrix.
         */
        public Map<String, String> colorSchemeVariations;
    }
    public List<VsdxVariant> variants = new ArrayList<>();
    /**
     * Keyed by labels such as "dk1", "lt1" and "accentN", and also by any label listed in
     * VsdxThemeParser.COLOR_TYPES.
     */
    public Map<String, String> colorScheme;

    /**
     * Shape fill, line and font tables are indexed modulo 6 and connector ones modulo 3, so they
     * need at least that many entries; the line-type arrays are indexed modulo their own length.
     */
    public VsdxShapeStyle shapeFillStyles[], shapeLineStyles[], shapeFontStyles[], shapeLineTypes[],
            connectorFillStyles[], connectorLineStyles[], connectorFontStyles[], connectorLineTypes[];

    /**
     * Returns null when the list is empty or when any of the five ids has no matching theme; when
     * several themes match an id, the last one in the list wins.
     */
    public static VsdxTheme constructTheme(int themeId, int colorSchemeId, int connectorSchemeId, int fontSchemeId, int effectSchemeId, List<VsdxTheme> themes) {
        if (themes == null || themes.isEmpty()) return null;
        VsdxTheme constructedTheme = new VsdxTheme();

        VsdxTheme baseTheme = null, connectorTheme = null, fontTheme = null, effectTheme = null, colorTheme = null;
        for (VsdxTheme theme : themes) {
            if (theme.colorSchemeId == colorSchemeId) colorTheme = theme;
            if (theme.Id == themeId) baseTheme = theme;
            if (theme.connectorSchemeId == connectorSchemeId) connectorTheme = theme;
            if (theme.fontSchemeId == fontSchemeId) fontTheme = theme;
            if (theme.effectSchemeId== effectSchemeId) effectTheme = theme;
        }
        if (baseTheme == null || connectorTheme == null || fontTheme == null || effectTheme == null || colorTheme == null)
            return null;

        // Shape fill, line and line-type styles come from the base theme, connector styles from
        // the connector theme, colors from the color theme and font styles from the font theme;
        // arrays and maps are shared by reference with the source themes.
        constructedTheme.shapeLineStyles = baseTheme.shapeLineStyles;
        constructedTheme.shapeFillStyles = baseTheme.shapeFillStyles;
        constructedTheme.shapeLineTypes = baseTheme.shapeLineTypes;

        constructedTheme.connectorFillStyles = connectorTheme.connectorFillStyles;
        constructedTheme.connectorLineStyles = connectorTheme.connectorLineStyles;
        constructedTheme.connectorLineTypes = connectorTheme.connectorLineTypes;

        constructedTheme.colorScheme = colorTheme.colorScheme;
        constructedTheme.backgroundColor = colorTheme.backgroundColor;

        // Each variant gets a new object, but its style list and variation map are the same
        // instances held by the color theme.
        List<VsdxVariant> variants = new ArrayList<>();
        for (int i = 0; i < colorTheme.variants.size(); i++) {
            VsdxVariant variant = new VsdxVariant();
            variant.isMonotone = colorTheme.variants.get(i).isMonotone;
            variant.variantStyles = colorTheme.variants.get(i).variantStyles;
            variant.colorSchemeVariations = colorTheme.variants.get(i).colorSchemeVariations;
            variants.add(variant);
        }

        constructedTheme.variants = variants;

        constructedTheme.connectorFontStyles = fontTheme.connectorFontStyles;
        constructedTheme.shapeFontStyles = fontTheme.shapeFontStyles;

        return constructedTheme;
    }


    /**
     * Child shapes are styled before their parent. varColorIndex selects the variant and must be a
     * valid index into variants, because every style lookup calls variants.get with it.
     */
    public void applyStyleToShape(VsdxShape shape, int varColorIndex) {
        if (shape == null) return;
        if (shape.shapes != null) {
            for (VsdxShape sh : shape.shapes.shapes) {
                applyStyleToShape(sh, varColorIndex);
            }
        }

        int qsVariation = SchemeUtils.convertInt(shape.QuickStyleVariation);
        int qsFillColor = SchemeUtils.convertInt(shape.QuickStyleFillColor);
        int qsLineColor = SchemeUtils.convertInt(shape.QuickStyleLineColor);
        int qsFontColor = SchemeUtils.convertInt(shape.QuickStyleFontColor);
        int qsFillMatrix = SchemeUtils.convertInt(shape.QuickStyleFillMatrix);
        int qsLineMatrix = SchemeUtils.convertInt(shape.QuickStyleLineMatrix);
        int qsFontMatrix = SchemeUtils.convertInt(shape.QuickStyleFontMatrix);

        // Fill, line and font are applied in this order, and the contrast checks below run only
        // after all three, so they compare the colors the theme has just written.
        VsdxShapeStyle fillStyle = getFillShapeStyle(varColorIndex, qsFillMatrix, qsFillColor, shape.isOneD());
        applyFillStyle(shape, fillStyle);

        VsdxShapeStyle lineStyle = getLineShapeStyle(varColorIndex, qsLineMatrix, qsLineColor, shape.isOneD());
        applyLineStyle(shape, lineStyle);

        VsdxShapeStyle fontStyle = getFontShapeStyle(varColorIndex, qsFontMatrix, qsFontColor, shape.isOneD());
        applyFontStyle(shape, fontStyle);

        // Only one-dimensional shapes take arrows and a line pattern; isConnector then chooses
        // between the connector and shape line-type tables.
        if (shape.isOneD()) {
            VsdxShapeStyle lineStyleEx = getLineExShapeStyle(qsLineMatrix, shape.isConnector());
            applyLineStyleEx(shape, lineStyleEx);
        }

        // The contrast reference for the fill is the first gradient stop when the gradient flag is
        // "1", otherwise the foreground color.
        String fillColor = "1".equals(fillStyle.FillGradientEnabled) ? fillStyle.gradientStopColors.get(0) : fillStyle.FillForegroundColor;

        // Variation bits: 2 adjusts text color against fill and line, 4 adjusts line color against
        // fill, 8 adjusts fill against line color. For example, qsVariation 6 sets bits 2 and 4,
        // so text and line are adjusted but the fill is not.
        if ((qsVariation & 2) == 2) {
            // shape.Character is never null here because applyFontStyle creates it when missing.
            shape.Character.Color = evaluateContrastColor(shape.Character.Color, fillColor, lineStyle.LineColor);
            if (shape.Characters != null)
                for (VsdxCharacter c : shape.Characters)
                    c.Color = evaluateContrastColor(c.Color, fillColor, lineStyle.LineColor);
        }

        if ((qsVariation & 4) == 4)
            shape.LineColor = evaluateContrastColor(shape.LineColor, fillColor);


        if ((qsVariation & 8) == 8)
            shape.FillForegnd = evaluateContrastColor(shape.FillForegnd, lineStyle.LineColor);

    }

    /**
     * Computes the entry's colors from the base color and stores them on the shared table entry,
     * then returns that entry.
     */
    private VsdxShapeStyle getFillShapeStyle(int variantId, int qsFillMatrix, int qsFillColor, boolean isOneDimensional) {
        String baseColor = getColorFromMatrix(variantId, qsFillColor);
        VsdxVariant currentVariant = variants.get(variantId);

        int fillId;
        // Matrix 102 takes fillId from variant style 2. Matrix 3 gives fillId 2, so
        // shapeFillStyles[2]. Matrix 0 gives -1, which floorMod turns into index 5 for shapes or 2
        // for connectors.
        if (qsFillMatrix >= 100 && qsFillMatrix % 10 < 4)
            fillId = currentVariant.variantStyles.get(qsFillMatrix % 10).fillId;
        else
            fillId = qsFillMatrix % 10 - 1;
        VsdxShapeStyle fillStyle = isOneDimensional ? connectorFillStyles[Math.floorMod(fillId, 3)] : shapeFillStyles[Math.floorMod(fillId, 6)];

        // Foreground, background and each gradient stop all resolve their label against the same
        // base color, then merge in their own modifiers.
        if (fillStyle.FillForegroundProperties != null) {
            fillStyle.FillForegroundColor = convertLabelToColor(fillStyle.FillForegroundProperties.color, baseColor);
            fillStyle.FillForegroundColor = fillStyle.FillForegroundProperties.mergeColorWithStyles(fillStyle.FillForegroundColor);
        }

        if (fillStyle.FillBackgroundProperties != null) {
            fillStyle.FillBackgroundColor = convertLabelToColor(fillStyle.FillBackgroundProperties.color, baseColor);
            fillStyle.FillBackgroundColor = fillStyle.FillBackgroundProperties.mergeColorWithStyles(fillStyle.FillBackgroundColor);
        }

        if (fillStyle.gradientStopsProperties != null) {
            // The stop list is rebuilt on every call, so stops from an earlier lookup do not pile
            // up.
            fillStyle.gradientStopColors = new ArrayList<>();
            for (VsdxColorProperties gradColor : fillStyle.gradientStopsProperties) {
                String color = convertLabelToColor(gradColor.color, baseColor);
                color = gradColor.mergeColorWithStyles(color);
                fillStyle.gradientStopColors.add(color);
            }
        }

        return fillStyle;
    }

    /**
     * Matrix 101 takes lineId from variant style 1. Matrix 0 gives -1, which floorMod maps to
     * index 5 for shapes or 2 for connectors.
     */
    private VsdxShapeStyle getLineShapeStyle(int variantId, int qsLineMatrix, int qsLineColor, boolean isOneDimensional) {
        VsdxVariant currentVariant = variants.get(variantId);

        int lineId;
        if (qsLineMatrix >= 100)
            lineId = currentVariant.variantStyles.get(qsLineMatrix % 10).lineId;
        else
            lineId = qsLineMatrix - 1;
        VsdxShapeStyle lineStyle = isOneDimensional ? connectorLineStyles[Math.floorMod(lineId, 3)] : shapeLineStyles[Math.floorMod(lineId, 6)];

        String baseColor = getColorFromMatrix(variantId, qsLineColor);
        // A line without fill has no color properties, so it gets no color.
        if (lineStyle.LineProperties != null) {
            lineStyle.LineColor = convertLabelToColor(lineStyle.LineProperties.color, baseColor);
            lineStyle.LineColor = lineStyle.LineProperties.mergeColorWithStyles(lineStyle.LineColor);
        }

        return lineStyle;
    }

    /**
     * Unlike fill and line, the font color is always resolved, so FontProperties must be present
     * on every font entry.
     */
    private VsdxShapeStyle getFontShapeStyle(int variantId, int qsFontMatrix, int qsFontColor, boolean isOneDimensional) {
        VsdxVariant currentVariant = variants.get(variantId);
        String baseColor = getColorFromMatrix(variantId, qsFontColor);

        int fontId;
        if (qsFontMatrix >= 100)
            fontId = currentVariant.variantStyles.get(qsFontMatrix % 10).fontId;
        else
            fontId = qsFontMatrix - 1;
        VsdxShapeStyle fontStyle = isOneDimensional ? connectorFontStyles[Math.floorMod(fontId, 3)] : shapeFontStyles[Math.floorMod(fontId, 6)];

        fontStyle.FontColor = convertLabelToColor(fontStyle.FontProperties.color, baseColor);
        fontStyle.FontColor = fontStyle.FontProperties.mergeColorWithStyles(fontStyle.FontColor);

        return fontStyle;
    }

    /**
     * Negative matrices are clamped to 0 and values of 100 or more also fall back to entry 0. With
     * four line types, matrix 6 selects index 2.
     */
    private VsdxShapeStyle getLineExShapeStyle(int qsLineMatrix, boolean isConnector) {
        qsLineMatrix = Math.max(0, qsLineMatrix);
        int exId = qsLineMatrix >= 100 ? 0 : qsLineMatrix;

        return isConnector ? connectorLineTypes[exId % connectorLineTypes.length] : shapeLineTypes[exId % shapeLineTypes.length];
    }

    /**
     * Color numbers map as follows: 0 is dk1, 1 is lt1, 2 to 7 are accent1 to accent6, 8 is the
     * background, and anything above 8 is a variant color.
     */
    private String getColorFromMatrix(int variantId, int qsColor) {
        VsdxVariant currentVariant = variants.get(variantId);
        if (qsColor <= 8) {
            switch (qsColor) {
                case 0:
                    return colorScheme.get("dk1");
                case 1:
                    return colorScheme.get("lt1");
                case 8:
                    return backgroundColor;
                default:
                    return colorScheme.get("accent" + (qsColor - 1));
            }
        }
        // For example, 103 in a non-monotone variant gives varColor4, the same value in a monotone
        // variant gives varColor1, and 203 gives varColor4 either way.
        int varColorId = qsColor < 200 && currentVariant.isMonotone ? 1 : qsColor % 10 + 1;
        return variants.get(variantId).colorSchemeVariations.get("varColor" + varColorId);
    }

    /**
     * "phClr" is replaced by the base color and any label in VsdxThemeParser.COLOR_TYPES is looked
     * up in the color scheme. Every other value is returned as a literal color.
     */
    private String convertLabelToColor(String color, String styleColor) {
        if ("phClr".equals(color)) return styleColor;
        for (String type : VsdxThemeParser.COLOR_TYPES)
            if (color.equals(type)) return colorScheme.get(color);
        return color;
    }

    /* STYLE APPLICATION */
    private void applyFontStyle(VsdxShape shape, VsdxShapeStyle fontStyle) {
        // Created so that applyStyleToShape can read and adjust the character color afterwards.
        if (shape.Character == null) shape.Character = new VsdxCharacter();

        if (VsdxUtils.isThemed(shape.Character.Color))
            shape.Character.Color = fontStyle.FontColor;

        // Themed text styles are reset to "0", and the same rules apply to the shape's character
        // and to each entry in its character list.
        if (VsdxUtils.isThemed(shape.Character.Style))
            shape.Character.Style = "0";

        if (shape.Characters != null) {
            for (VsdxCharacter c : shape.Characters) {
                if (VsdxUtils.isThemed(c.Color))
                    c.Color = fontStyle.FontColor;
                if (VsdxUtils.isThemed(c.Style))
                    c.Style = "0";
            }
        }
    }

    private void applyLineStyle(VsdxShape shape, VsdxShapeStyle lineStyle) {
        if (VsdxUtils.isThemed(shape.LineColor))
            shape.LineColor = lineStyle.LineColor;

        if (lineStyle.LineWeight != null && VsdxUtils.isThemed(shape.LineWeight)) {
            // The theme weight is in EMU; dividing by 12700 gives points and dividing by 72 gives
            // inches. For example, 9525 becomes 0.75 pt, which is about 0.0104 inches.
            final int EMU_IN_ONE_PT = 12700;
            final int PTS_IN_INCHES = 72;
            double lineWeight = Double.parseDouble(lineStyle.LineWeight) / EMU_IN_ONE_PT;
            lineWeight /= PTS_IN_INCHES;
            shape.LineWeight = Double.toString(lineWeight);
        }

        if (lineStyle.LineCap != null && VsdxUtils.isThemed(shape.LineCap)) {
            // Cap "rnd" maps to 0, "sq" to 1 and "flat" to 2, and any other cap value stays "0".
            String capValue = "0";
            switch (lineStyle.LineCap) {
                case "rnd":
                    capValue = "0";
                    break;
                case "sq":
                    capValue = "1";
                    break;
                case "flat":
                    capValue = "2";
                    break;
            }
            shape.LineCap = capValue;
        }

        if (VsdxUtils.isThemed(shape.LineColorTrans))
            shape.LineColorTrans = "0";
    }

    /**
     * Each arrow and pattern value is copied only where the shape's own value is themed.
     */
    private void applyLineStyleEx(VsdxShape shape, VsdxShapeStyle lineStyle) {
        if (VsdxUtils.isThemed(shape.BeginArrow))
            shape.BeginArrow = lineStyle.BeginArrow;

        if (VsdxUtils.isThemed(shape.BeginArrowSize))
            shape.BeginArrowSize = lineStyle.BeginArrowSize;

        if (VsdxUtils.isThemed(shape.EndArrow))
            shape.EndArrow = lineStyle.EndArrow;

        if (VsdxUtils.isThemed(shape.EndArrowSize))
            shape.EndArrowSize = lineStyle.EndArrowSize;

        if (VsdxUtils.isThemed(shape.LinePattern))
            shape.LinePattern = lineStyle.LinePattern;
    }

    private void applyFillStyle(VsdxShape shape, VsdxShapeStyle fillStyle) {
        // This runs first so that the gradient check below sees the flag the theme has just
        // supplied.
        if (VsdxUtils.isThemed(shape.FillGradientEnabled))
            shape.FillGradientEnabled = fillStyle.FillGradientEnabled;

        // Stop i updates existing row i where its values are themed; missing rows are appended
        // with ID i and position "0". With 3 stops and 1 row, rows 1 and 2 are appended. Rows
        // beyond the stop count that have a themed color are marked deleted, so 3 stops over 5
        // rows mark rows 3 and 4.
        if ("1".equals(shape.FillGradientEnabled) && fillStyle.gradientStopColors != null) {
            for (int i = 0; i < fillStyle.gradientStopColors.size(); i++)
                if (i < shape.fillGradient.rows.size()) {
                    VsdxGradientStops.VsdxGradientStopsRow row = shape.fillGradient.rows.get(i);
                    if (row != null) {
                        if (VsdxUtils.isThemed(row.GradientStopColor))
                            row.GradientStopColor = fillStyle.gradientStopColors.get(i);
                        if (VsdxUtils.isThemed(row.GradientStopPosition))
                            row.GradientStopPosition = "0";
                    }
                } else {
                    VsdxGradientStops.VsdxGradientStopsRow row = new VsdxGradientStops.VsdxGradientStopsRow();
                    row.ID = String.valueOf(i);
                    row.GradientStopColor = fillStyle.gradientStopColors.get(i);
                    row.GradientStopPosition = "0";
                    shape.fillGradient.rows.add(row);
                }

            for (int i = fillStyle.gradientStopColors.size(); i < shape.fillGradient.rows.size(); i++) {
                VsdxGradientStops.VsdxGradientStopsRow row = shape.fillGradient.rows.get(i);
                if (VsdxUtils.isThemed(row.GradientStopColor)) row.Del = "1";
            }
        }

        if (VsdxUtils.isThemed(shape.FillPattern))
            shape.FillPattern = fillStyle.FillPattern;

        if (VsdxUtils.isThemed(shape.FillForegnd))
            shape.FillForegnd = fillStyle.FillForegroundColor;

        if (VsdxUtils.isThemed(shape.FillForegndTrans))
            shape.FillForegndTrans = "0";

        if (VsdxUtils.isThemed(shape.FillBkgnd))
            shape.FillBkgnd = fillStyle.FillBackgroundColor;

        if (VsdxUtils.isThemed(shape.FillGradientDir))
            shape.FillGradientDir = fillStyle.FillGradientDir;

        if (VsdxUtils.isThemed(shape.FillGradientAngle))
            shape.FillGradientAngle = fillStyle.FillGradientAngle;
    }

    /**
     * Returns currentColor unchanged unless both it and the background are hex colors whose
     * lightness differs by 0.1666 or less.
     */
    private String evaluateContrastColor(String currentColor, String... colorsArray){
        if (!VsdxColorParser.isHex(backgroundColor) || !VsdxColorParser.isHex(currentColor))
            return currentColor;

        final double ABSOLUTE_DIFFERENCE_IN_LUMINANCE = 0.1666;
        final double BACKGROUND_MINIMAL_LUMINANCE = 0.7292; // ~ 186 HEX VALUES

        final int LUM_INDEX = 2; // 0 - hue, 1 - saturation, 2 - luminance

        double lumBackground = VsdxColorParser.hexToHsl(backgroundColor)[LUM_INDEX];
        double lumCurrentColor = VsdxColorParser.hexToHsl(currentColor)[LUM_INDEX];

        if (Math.abs(lumBackground - lumCurrentColor) > ABSOLUTE_DIFFERENCE_IN_LUMINANCE) return currentColor;
        // On a darker background white is always used; on a lighter one the candidate chosen is
        // the one furthest from the background in lightness.
        if (lumBackground <= BACKGROUND_MINIMAL_LUMINANCE)
            return "#FFFFFF";

        double maxDiff = -1;
        String maxDiffColor = "";

        // Example: with background lightness 0.9, candidates of lightness 0.2 and 0.6 differ by
        // 0.7 and 0.3, so the first is chosen. Candidates that are not hex are ignored.
        for (String color : colorsArray){
            if (VsdxColorParser.isHex(color)){
                double lumColor = VsdxColorParser.hexToHsl(color)[LUM_INDEX];
                double absDiff = Math.abs(lumColor - lumBackground);

                if (absDiff > maxDiff) {
                    maxDiff = absDiff;
                    maxDiffColor = color;
                }
            }
        }

        // When no candidate was hex, maxDiff is still -1 and the original color is kept.
        return maxDiff == -1 ? currentColor : maxDiffColor;
    }
}
