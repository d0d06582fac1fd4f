/*
 * Holds the parsed model of a Visio drawing: document colors, named styles, pages, masters, themes
 * and base shapes, plus a flag for input that came from the older format. parseColor turns a color
 * cell value into an AWT color by checking three sources in turn: a literal hex value, the
 * document color table, and the fixed system table. mergeStyles resolves style inheritance in
 * place. It runs three separate passes, for text, fill and line parents. Each pass fills a child's
 * unset or "Themed" values from the parent it names, after that parent has been resolved.
 */
package inform.agent.schemes.converters.vsdx;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains objects representing logical structure of Visio .vsdx file.
 * 
 */
public class Vsdx {
    /**
     * Fixed table keyed by index strings "0" to "23". parseColor uses it only when the value is
     * not hex and the document color table has no entry for it.
     */
    public static final Map<String, String> VSDX_SYS_COLORS = new HashMap<>();

    // document properties
    public Map<String, String> documentColors; // HashMap<clrTableIndex, clrValue>

    public Map<String, VsdxStyle> styles;
    public String currentPage;
    public List<VsdxPage> pages = new ArrayList<>();
    public List<VsdxMaster> masters = new ArrayList<>();
    public List<VsdxTheme> themes = new ArrayList<>();
    public Map<String, VsdxShape> baseShapes = new HashMap<>();
    public List<VsdxPage> backPages;
    public int totalLayers;
    public int totalShapes;
    /**
     * Defaults to false and changes only through setFromOldFormat.
     */
    private boolean fromOldFormat = false;

    static {
        VSDX_SYS_COLORS.put("0", "#000000"); // black
        VSDX_SYS_COLORS.put("1", "#FFFFFF"); // white
        VSDX_SYS_COLORS.put("2", "#FF0000"); // red
        VSDX_SYS_COLORS.put("3", "#00FF00"); // green
        VSDX_SYS_COLORS.put("4", "#0000FF"); // blue
        VSDX_SYS_COLORS.put("5", "#FFFF00"); // yellow
        VSDX_SYS_COLORS.put("6", "#FF00FF"); // magenta
        VSDX_SYS_COLORS.put("7", "#00FFFF"); // cyan
        VSDX_SYS_COLORS.put("8", "#800000"); // dark red
        VSDX_SYS_COLORS.put("9", "#008000"); // dark green
        VSDX_SYS_COLORS.put("10", "#000080"); // dark blue
        VSDX_SYS_COLORS.put("11", "#808000"); // dark yellow
        VSDX_SYS_COLORS.put("12", "#800080"); // dark magenta
        VSDX_SYS_COLORS.put("13", "#008080"); // dark cyan
        VSDX_SYS_COLORS.put("14", "#C0C0C0"); // light gray
        VSDX_SYS_COLORS.put("15", "#E6E6E6"); // gray 10%
        VSDX_SYS_COLORS.put("16", "#CDCDCD"); // gray 20%
        VSDX_SYS_COLORS.put("17", "#B3B3B3"); // gray 30%
        VSDX_SYS_COLORS.put("18", "#9A9A9A"); // gray 40%
        VSDX_SYS_COLORS.put("19", "#808080"); // gray 50%
        VSDX_SYS_COLORS.put("20", "#666666"); // gray 60%
        VSDX_SYS_COLORS.put("21", "#4D4D4D"); // gray 70%
        VSDX_SYS_COLORS.put("22", "#333333"); // gray 80%
        VSDX_SYS_COLORS.put("23", "#1A1A1A"); // gray 90%
    }

    public void setFromOldFormat(boolean value) {
        fromOldFormat = value;
    }

    public boolean isFromOldFormat() {
        return fromOldFormat;
    }

    /**
     * Never returns null, because null, empty and unknown values all fall back to black. A value
     * starting with "#" goes straight to Color.decode, so a malformed hex string throws
     * NumberFormatException instead of falling back. The document table wins over the system
     * table, so for "3" an entry in documentColors is used, and only without one does the result
     * come from "#00FF00".
     */
    public Color parseColor(String value) {
        if (value == null || value.isEmpty()) {
            return Color.BLACK;
        }
        if (value.startsWith("#")) {
            return Color.decode(value);
        } else if (documentColors != null && documentColors.containsKey(value)) {
            return Color.decode(documentColors.get(value));
        } else if (VSDX_SYS_COLORS.containsKey(value)) {
            return Color.decode(VSDX_SYS_COLORS.get(value));
        } else {
            return Color.BLACK;
        }
    }

    /**
     * Returns null for the literal "Themed", so the merge loops treat that value exactly like a
     * missing one. Any other value, null included, passes through unchanged.
     */
    private String checkThemedValue(String propName, String propValue) {
        if ("Themed".equals(propValue)) {
            return null;
        }
        return propValue;
    }

    /**
     * Fills text properties on this style from the style named by TextStyleID. The parent is
     * resolved first, so values from a whole inheritance chain reach the child. Values already set
     * on the child win, except the literal "Themed", which counts as unset. "ready" holds the IDs
     * whose chain is resolved or being resolved, so a chain that loops back ends.
     */
    private void mergeTextStyle(VsdxStyle style, Map<String, VsdxStyle> styles, Set<String> ready) {
        // no style
        if (style == null) {
            return;
        }
        // style already ready
        if (ready.contains(style.ID)) {
            return;
        }
        // style does not depends on another style
        if (style.TextStyleID == null || style.TextStyleID.isEmpty()) {
            // A root style counts as resolved at once, because there is nothing to inherit.
            ready.add(style.ID);
            return;
        }
        // get dependency style
        VsdxStyle inheritedStyle = styles.get(style.TextStyleID);
        // When the named parent is absent from the map, the style is left unmerged and is not
        // marked ready, so later calls return here again with no effect.
        if (inheritedStyle == null) {
            return;
        }
        // ensure inherited styles are ready
        ready.add(style.ID);
        // A parent already in ready is either fully merged or still being resolved higher in the
        // call stack. In the looping case, its values are copied as they stand at that moment.
        if (!ready.contains(style.TextStyleID)) {
            mergeTextStyle(inheritedStyle, styles, ready);
            ready.add(style.TextStyleID);
        }
        // Text Style merging
        if (inheritedStyle.cellValues != null) {
            if (style.cellValues == null) {
                style.cellValues = new HashMap<>();
            }
            String value;
            // Only the names in TEXTSTYLE_PROPS are copied from cellValues, while the character
            // and paragraph maps below copy every key the parent has.
            for (String prop : VsdxStyle.TEXTSTYLE_PROPS) {
                // A child value that is present and not "Themed" is kept. For example, with child
                // "P"="Themed" and parent "P"="2", the child ends up with "2".
                if (checkThemedValue(prop, style.cellValues.get(prop)) != null) {
                    continue;
                }
                if (!inheritedStyle.cellValues.containsKey(prop)) {
                    continue;
                }
                value = inheritedStyle.cellValues.get(prop);
                value = checkThemedValue(prop, value);

                // A parent value that is itself "Themed" is not copied, so the child's entry stays
                // as it was.
                if (value != null) {
                    style.cellValues.put(prop, value);
                }
            }
        }
        if (inheritedStyle.characterValues != null) {
            if (style.characterValues == null) {
                style.characterValues = new HashMap<>();
            }
            String value;
            for (String prop : inheritedStyle.characterValues.keySet()) {
                if (checkThemedValue(prop, style.characterValues.get(prop)) != null) {
                    continue;
                }
                value = inheritedStyle.characterValues.get(prop);
                value = checkThemedValue(prop, value);

                if (value != null) {
                    style.characterValues.put(prop, value);
                }
            }
        }
        if (inheritedStyle.paragraphValues != null) {
            if (style.paragraphValues == null) {
                style.paragraphValues = new HashMap<>();
            }
            String value;
            for (String prop : inheritedStyle.paragraphValues.keySet()) {
                if (checkThemedValue(prop, style.paragraphValues.get(prop)) != null) {
                    continue;
                }
                value = inheritedStyle.paragraphValues.get(prop);
                value = checkThemedValue(prop, value);

                if (value != null) {
                    style.paragraphValues.put(prop, value);
                }
            }
        }
    }

    /**
     * Follows the same resolve-then-copy scheme as mergeTextStyle, using FillStyleID and
     * FILLSTYLE_PROPS. One difference: a style with no parent returns without being marked ready,
     * which does no harm because it returns at the same check every time.
     */
    private void mergeFillStyle(VsdxStyle style, Map<String, VsdxStyle> styles, Set<String> ready) {
        // no style
        if (style == null) {
            return;
        }
        // style already ready
        if (ready.contains(style.ID)) {
            return;
        }
        // style does not depends
        if (style.FillStyleID == null || style.FillStyleID.isEmpty()) {
            return;
        }
        // get dependency style
        VsdxStyle inheritedStyle = styles.get(style.FillStyleID);
        if (inheritedStyle == null) {
            return;
        }
        // ensure inherited styles are ready
        ready.add(style.ID);
        if (!ready.contains(style.FillStyleID)) {
            mergeFillStyle(inheritedStyle, styles, ready);
            ready.add(style.FillStyleID);
        }
        // Fill Style merging
        if (inheritedStyle.cellValues != null) {
            if (style.cellValues == null) {
                style.cellValues = new HashMap<>();
            }
            String value;
            for (String prop : VsdxStyle.FILLSTYLE_PROPS) {
                if (checkThemedValue(prop, style.cellValues.get(prop)) != null) {
                    continue;
                }
                if (!inheritedStyle.cellValues.containsKey(prop)) {
                    continue;
                }
                value = inheritedStyle.cellValues.get(prop);
                value = checkThemedValue(prop, value);

                if (value != null) {
                    style.cellValues.put(prop, value);
                }
            }
        }
        if (inheritedStyle.fillGradientValues != null) {
            if (style.fillGradientValues == null) {
                // When the child has no gradient values, it receives the parent's map object
                // itself, not a copy, so any later change through either style shows in both.
                style.fillGradientValues = inheritedStyle.fillGradientValues;
            }
        }
    }

    /**
     * Same scheme as mergeFillStyle, following LineStyleID and copying only LINESTYLE_PROPS.
     * Unlike the other two kinds, it has no second map to merge.
     */
    private void mergeLineStyle(VsdxStyle style, Map<String, VsdxStyle> styles, Set<String> ready) {
        // no style
        if (style == null) {
            return;
        }
        // style already ready
        if (ready.contains(style.ID)) {
            return;
        }
        // style does not depends
        if (style.LineStyleID == null || style.LineStyleID.isEmpty()) {
            return;
        }
        // get dependency style
        VsdxStyle inheritedStyle = styles.get(style.LineStyleID);
        if (inheritedStyle == null) {
            return;
        }
        // ensure inherited styles are ready
        ready.add(style.ID);
        if (!ready.contains(style.LineStyleID)) {
            mergeLineStyle(inheritedStyle, styles, ready);
            ready.add(style.LineStyleID);
        }
        // Line style merging
        if (inheritedStyle.cellValues != null) {
            if (style.cellValues == null) {
                style.cellValues = new HashMap<>();
            }
            String value;
            for (String prop : VsdxStyle.LINESTYLE_PROPS) {
                if (checkThemedValue(prop, style.cellValues.get(prop)) != null) {
                    continue;
                }
                if (!inheritedStyle.cellValues.containsKey(prop)) {
                    continue;
                }
                value = inheritedStyle.cellValues.get(prop);
                value = checkThemedValue(prop, value);

                if (value != null) {
                    style.cellValues.put(prop, value);
                }
            }
        }
    }

    /**
     * Works on the map passed in, not on the styles field. The ready set is cleared between passes
     * because text, fill and line parents form separate chains, and a style resolved in one pass
     * must still be visited in the next. Iteration order doesn't matter, because the recursion
     * resolves each parent before its child copies from it.
     */
    public void mergeStyles(Map<String, VsdxStyle> styles) {
        if (styles == null) {
            return;
        }
        Set<String> ready = new HashSet<>();
        // text style merging
        for (VsdxStyle style : styles.values()) {
            mergeTextStyle(style, styles, ready);
        }
        // fill style merging
        ready.clear();
        for (VsdxStyle style : styles.values()) {
            mergeFillStyle(style, styles, ready);
        }
        // line style merging
        ready.clear();
        for (VsdxStyle style : styles.values()) {
            mergeLineStyle(style, styles, ready);
        }
    }

    /**
     * Linear scan that returns the first page whose ID matches. It returns null for a null or
     * empty id, or when nothing matches.
     */
    public VsdxPage pageById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (VsdxPage page : pages) {
            if (id.equals(page.ID)) {
                return page;
            }
        }
        return null;
    }
}
