/*
 * Reads a theme XML document into a VsdxTheme. The constructor walks the sections under the root's
 * first element once and sends each to a section parser. Those parsers fill the instance fields:
 * the color scheme and its variations, the scheme ids, the fill, line and font style arrays for
 * shapes and connectors, and the variation style index lists. getTheme then moves these fields
 * into a new VsdxTheme and builds one variant per color-scheme variation, pairing it by position
 * with the style list at the same index. All element matching uses DOM local names, so namespace
 * prefixes do not affect which branch runs.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VsdxThemeParser {

    /**
     * Color slots looked up by local name inside clrScheme, in this order; each name found with an
     * srgbClr child becomes a key of colorScheme.
     */
    public static final String[] COLOR_TYPES = {
        "dk1", "lt1", "dk2", "lt2", "accent1", "accent2", "accent2", "accent3", "accent4",
        "accent5", "accent6", "hlink", "folHlink"};
    /**
     * The five scheme ids stay 0 when their extension element is absent, because only
     * parseExtension, parseClrSchemeSection and parseFontSchemeSection assign them.
     */
    private int themeIndex;
    private int connectorSchemeIndex;
    private int effectSchemeIndex;
    private int colorSchemeIndex;
    private int fontSchemeIndex;
    /**
     * Maps a COLOR_TYPES name to a color string with a leading '#'; it is null until a clrScheme
     * section has been parsed.
     */
    private Map<String, String> colorScheme;
    private String backgroundColor;
    /**
     * One map per variation color scheme, keyed by the local name of each color element, with raw
     * val strings that carry no '#', plus a "monotone" entry that getThemeVariant later reads and
     * removes.
     */
    private List<Map<String,String>> colorSchemeVariations;
    /**
     * The shape and connector style arrays have fixed lengths. The fmtScheme and extLst loops fill
     * their slots, and any slot that is never set stays null.
     */
    private final VsdxShapeStyle[] shapeFillStyles = new VsdxShapeStyle[6];
    private final VsdxShapeStyle[] shapeLineStyles = new VsdxShapeStyle[6];
    private final VsdxShapeStyle[] shapeFontStyles = new VsdxShapeStyle[6];
    private final VsdxShapeStyle[] shapeLineStylesEx = new VsdxShapeStyle[7];
    private final VsdxShapeStyle[] shapeConnectorFillStyles = new VsdxShapeStyle[3];
    private final VsdxShapeStyle[] shapeConnectorLineStyles = new VsdxShapeStyle[3];
    private final VsdxShapeStyle[] shapeConnectorFontStyles = new VsdxShapeStyle[3];
    private final VsdxShapeStyle[] shapeConnectorLineStylesEx = new VsdxShapeStyle[4];
    /**
     * The outer list has one entry per variation and the inner list one per variation style; each
     * map holds the fillIdx, lineIdx, effectIdx and fontIdx attribute strings, which are "" when
     * the attribute is missing.
     */
    private List<List<Map<String, String>>> variationStyleSchemes;
    
    /**
     * All parsing happens here. A non-numeric scheme id or gradient angle throws
     * NumberFormatException out of the constructor; a missing gradient angle is 0.
     */
    public VsdxThemeParser(Document themeContent) {
        // Every field is set here, so getTheme only reads state that already exists after
        // construction.
        parseTheme(themeContent.getDocumentElement());
    }
    
    /**
     * The arrays and the color map are assigned by reference, so the returned theme shares them
     * with this parser and with any other theme that getTheme returns.
     */
    public VsdxTheme getTheme() {
        VsdxTheme theme = new VsdxTheme();
        theme.Id = this.themeIndex;
        theme.colorSchemeId = this.colorSchemeIndex;
        theme.fontSchemeId = this.fontSchemeIndex;
        theme.effectSchemeId = this.effectSchemeIndex;
        theme.connectorSchemeId = this.connectorSchemeIndex;
        theme.backgroundColor = this.backgroundColor;
        theme.colorScheme = this.colorScheme;
        theme.shapeFillStyles = this.shapeFillStyles;
        theme.shapeLineStyles = this.shapeLineStyles;
        theme.shapeFontStyles = this.shapeFontStyles;
        theme.connectorFillStyles = this.shapeConnectorFillStyles;
        theme.connectorFontStyles = this.shapeConnectorFontStyles;
        theme.connectorLineStyles = this.shapeConnectorLineStyles;
        theme.shapeLineTypes = this.shapeLineStylesEx;
        theme.connectorLineTypes = this.shapeConnectorLineStylesEx;
        // Variants exist only when clrScheme contained a variationClrSchemeLst; otherwise
        // theme.variants is left as VsdxTheme created it.
        if(this.colorSchemeVariations != null) {
            for(int variantIndex = 0; variantIndex < this.colorSchemeVariations.size(); variantIndex++) {
                theme.variants.add(getThemeVariant(variantIndex));
            }
        }
        return theme;
    }

    /**
     * Pairs the color variation at variantIndex with the style list at the same index, so
     * variationStyleSchemes must have at least as many entries as colorSchemeVariations, or get
     * throws IndexOutOfBoundsException.
     */
    private VsdxTheme.VsdxVariant getThemeVariant(int variantIndex) {
        VsdxTheme.VsdxVariant variant = new VsdxTheme.VsdxVariant();
        variant.colorSchemeVariations = this.colorSchemeVariations.get(variantIndex);
        // Parsed maps always contain "monotone", because getAttribute returns "" for a missing
        // attribute. Only the value "1" makes the variant monotone: for example, "" or "0" leave
        // isMonotone false.
        if(variant.colorSchemeVariations.get("monotone") != null ) {
            variant.isMonotone = "1".equals(variant.colorSchemeVariations.get("monotone"));
            // Removing the key changes the map this parser holds, since the variant receives that
            // same map object, so the key is gone on any later getTheme call.
            variant.colorSchemeVariations.remove("monotone");
        }
        if(this.variationStyleSchemes != null) {
            for(int variantStyleIndex = 0; variantStyleIndex < this.variationStyleSchemes.get(variantIndex).size(); variantStyleIndex++) {
                variant.variantStyles.add(getThemeVariantStyle(variantIndex, variantStyleIndex));
            }
        }
        return variant;
    }

    /**
     * The theme's style indexes count from 1 and are turned into 0-based array indexes. For
     * example, fillIdx "3" becomes fillId 2. An empty or non-numeric attribute throws
     * NumberFormatException, and effectIdx is not read here.
     */
    private VsdxTheme.VsdxVariant.VsdxVariantStyle getThemeVariantStyle(int variantIndex, int variantStyleIndex) {
        VsdxTheme.VsdxVariant.VsdxVariantStyle variantStyle = new VsdxTheme.VsdxVariant.VsdxVariantStyle();
        Map<String,String> idxes = this.variationStyleSchemes.get(variantIndex).get(variantStyleIndex);
        variantStyle.fillId = Integer.parseInt(idxes.get("fillIdx")) - 1;
        variantStyle.lineId = Integer.parseInt(idxes.get("lineIdx")) - 1;
        variantStyle.fontId = Integer.parseInt(idxes.get("fontIdx")) - 1;
        return variantStyle;
    }
    
    /**
     * Expects the root's first child to be the element that holds the sections; if that first
     * child is a text node, such as whitespace, the method returns and every field keeps its
     * default.
     */
    private void parseTheme(Element theme) {
        if(theme.getFirstChild().getNodeType() != Node.ELEMENT_NODE) return;
        Element themeElements = (Element)theme.getFirstChild();
        NodeList sections = themeElements.getChildNodes();
        for (int i=0; i < sections.getLength(); i++) {
            if(sections.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element section = (Element)sections.item(i);
                // Sections with other local names are skipped, and each section type can appear in
                // any order here.
                switch(section.getLocalName()) {
                    case "clrScheme":
                        parseClrSchemeSection(section);
                        break;
                    case "fontScheme":
                        parseFontSchemeSection(section);
                        break;
                    case "fmtScheme":
                        parseFmtSchemeSection(section);
                        break;
                    case "extLst":
                        parseExtLstSection(section);
                        break;
                }
            }
        }
    }            
    
    /**
     * A new map is created on each call, so a second clrScheme section would replace the first
     * section's colors rather than merge with them.
     */
    private void parseClrSchemeSection(Element clrSchemeSection) {
        this.colorScheme = new HashMap<>();
        for(String colorType : COLOR_TYPES) {
            // Only the first element with each color name is used. A slot whose color is given in
            // any form other than srgbClr is left out of the map.
            List<Element> colorTypeElement = VsdxParser.getElementsByLocalName(clrSchemeSection, colorType);
            if(colorTypeElement == null || colorTypeElement.isEmpty()) continue;
            List<Element> rgbColor = VsdxParser.getElementsByLocalName(colorTypeElement.get(0), "srgbClr");
            if(rgbColor == null || rgbColor.isEmpty()) continue;
            // The stored value is the val attribute with '#' in front, so val "1F497D" becomes
            // "#1F497D".
            String colorHex = "#" + rgbColor.get(0).getAttribute("val");
            this.colorScheme.put(colorType, colorHex);
        }
        List<Element> extensionList = VsdxParser.getElementsByLocalName(clrSchemeSection, "extLst");
        if(extensionList == null || extensionList.isEmpty()) return;
        NodeList extensions = extensionList.get(0).getChildNodes();
        for(int i=0; i < extensions.getLength(); i++) {
            if(extensions.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element extension = (Element)extensions.item(i);
                // Each ext element is identified by its first child element; an ext whose first
                // child is a text node is skipped.
                if(extension.getFirstChild().getNodeType() != Node.ELEMENT_NODE) continue;
                Element colorExtension = (Element)extension.getFirstChild();
                switch(colorExtension.getLocalName()) {
                    case "schemeID":
                        // A missing schemeEnum gives "" and makes parseInt throw
                        // NumberFormatException out of the constructor.
                        this.colorSchemeIndex = Integer.parseInt(colorExtension.getAttribute("schemeEnum"));
                        break;
                    case "bkgnd": {
                        // This continue applies to the enclosing for loop, so a bkgnd without a
                        // color element moves on to the next extension.
                        if(colorExtension.getFirstChild().getNodeType() != Node.ELEMENT_NODE) continue;
                        Element srgbColor = (Element)colorExtension.getFirstChild();
                        this.backgroundColor = "#" + srgbColor.getAttribute("val");
                        break;
                    }
                    case "variationClrSchemeLst":
                        // Variation colors keep the bare val with no '#', unlike the main color
                        // scheme, and each variation gets its own map.
                        this.colorSchemeVariations = new ArrayList<>();
                        NodeList variationColorSchemes = colorExtension.getChildNodes();
                        for(int j=0; j < variationColorSchemes.getLength(); j++) {
                            if(variationColorSchemes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                Element variationColorScheme = (Element)variationColorSchemes.item(j);
                                String monotone = variationColorScheme.getAttribute("monotone");
                                Map<String, String> colorScheme = new HashMap<>();
                                colorScheme.put("monotone", monotone);
                                NodeList variationColors = variationColorScheme.getChildNodes();
                                for(int k=0; k < variationColors.getLength(); k++) {
                                    if(variationColors.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                        Element variationColor = (Element)variationColors.item(k);
                                        // Each variation color element must have its color element
                                        // as its first child; a whitespace first child drops that
                                        // color from the variation.
                                        if(variationColor.getFirstChild().getNodeType() != Node.ELEMENT_NODE) continue;
                                        Element srgbColor = (Element)variationColor.getFirstChild();
                                        String color = srgbColor.getAttribute("val");
                                        colorScheme.put(variationColor.getLocalName(), color);
                                    }
                                }
                                this.colorSchemeVariations.add(colorScheme);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reads only the numeric font scheme id from the first ext of the first extLst. Fonts
     * themselves are not taken from this section, and an empty id leaves fontSchemeIndex at 0.
     */
    private void parseFontSchemeSection(Element fontSchemeSection) {
        List<Element> extensionList = VsdxParser.getElementsByLocalName(fontSchemeSection, "extLst");
        if(extensionList == null || extensionList.isEmpty()) return;
        List<Element> extension = VsdxParser.getElementsByLocalName(extensionList.get(0), "ext");
        if(extension == null || extension.isEmpty()) return;
        List<Element> schemeId = VsdxParser.getElementsByLocalName(extension.get(0), "schemeID");
        if(schemeId == null || schemeId.isEmpty()) return;
        String id = schemeId.get(0).getAttribute("schemeEnum");
        if(id.isEmpty()) return;
        this.fontSchemeIndex = Integer.parseInt(id);
    }
    
    /**
     * Builds a map from the first element named fontType. A "font" child is keyed by its script
     * attribute, and any other child, such as latin, is keyed by its local name; each value is the
     * typeface.
     */
    private Map<String, String> parseFont(Element fontSection, String fontType) {
        Map<String, String> fontsCollection = new HashMap<>();
        List<Element> fontsList = VsdxParser.getElementsByLocalName(fontSection, fontType);
        if(fontsList == null || fontsList.isEmpty()) return fontsCollection;
        NodeList fonts = fontsList.get(0).getChildNodes();
        for(int i=0; i < fonts.getLength(); i++) {
            if(fonts.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element font = (Element)fonts.item(i);
                if(font.getLocalName().equals("font")) {
                    // Two font entries with the same script keep the later typeface, because
                    // HashMap.put replaces the earlier value.
                    fontsCollection.put(font.getAttribute("script"), font.getAttribute("typeface"));
                }
                else {
                    fontsCollection.put(font.getLocalName(), font.getAttribute("typeface"));
                }
            }
        }
        return fontsCollection;
    }
    
    /**
     * Only the fill and line style lists build styles here; bgFillStyleLst and any other list,
     * including effect styles, leave the arrays untouched.
     */
    private void parseFmtSchemeSection(Element fmtSchemeSection) {
        NodeList styleLists = fmtSchemeSection.getChildNodes();
        for(int i = 0; i < styleLists.getLength(); i++) {
            if(styleLists.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            Element styleList = (Element)styleLists.item(i);
            switch(styleList.getLocalName()) {
                case "fillStyleLst":
                    NodeList fills = styleList.getChildNodes();
                    for(int j = 0; j < fills.getLength(); j++) {
                        if(fills.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element fill = (Element)fills.item(j);
                        // The slot index is the child's position in the NodeList, so it depends on
                        // every child node that comes before it.
                        this.shapeFillStyles[j] = parseFill(fill);
                    }
                    break;
                case "lnStyleLst":
                    NodeList lines = styleList.getChildNodes();
                    for(int j = 0; j < lines.getLength(); j++) {
                        if(lines.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element ln = (Element)lines.item(j);
                        this.shapeLineStyles[j] = parseLineFill(ln);
                    }
                    break;
                case "bgFillStyleLst":
                    break;
            }
        }
    }

    /**
     * The line color is the solid or pattern foreground color, or else the first gradient stop;
     * a line with any other fill, such as noFill, has none. The fill fields are then cleared so a
     * line style carries no fill. A missing attribute leaves cap, cmpd or w as "".
     */
    private VsdxShapeStyle parseLineFill(Element coloringProperties) {
        // A line style whose first child is a text node is stored as null, not as an empty style.
        if(coloringProperties.getFirstChild().getNodeType() != Node.ELEMENT_NODE) return null;
        Element lineColorProperties = (Element)coloringProperties.getFirstChild();
        VsdxShapeStyle shapeStyle = parseFill(lineColorProperties);
        shapeStyle.LineCap = coloringProperties.getAttribute("cap");
        shapeStyle.LineCompoundType = coloringProperties.getAttribute("cmpd");
        shapeStyle.LineWeight = coloringProperties.getAttribute("w");
        // For a solidFill line, LineProperties is the solid color. For a gradFill line with stops
        // A and B, it is A. For a gradFill with no usable stops, it is null, because get(0) is
        // never reached when FillForegroundProperties is set.
        shapeStyle.LineProperties = shapeStyle.FillForegroundProperties != null ? 
            shapeStyle.FillForegroundProperties : shapeStyle.gradientStopsProperties != null ?
            shapeStyle.gradientStopsProperties.get(0) : null;
        shapeStyle.FillForegroundProperties = null;
        shapeStyle.gradientStopsProperties = null;
        return shapeStyle;
    }
    
    /**
     * Unmatched fill kinds, such as noFill, return a style whose fields all keep their defaults,
     * FillGradientEnabled included.
     */
    private VsdxShapeStyle parseFill(Element coloringProperties) {
        VsdxShapeStyle shapeStyle = new VsdxShapeStyle();
        switch(coloringProperties.getLocalName()) {
            case "solidFill":
                if(coloringProperties.getFirstChild().getNodeType() != Node.ELEMENT_NODE) break;
                Element clr = (Element)coloringProperties.getFirstChild();
                shapeStyle.FillForegroundProperties = parseColorWithStyles(clr);
                shapeStyle.FillGradientEnabled = "0";
                break;
            case "gradFill":
                // The gradient shape element (lin or path) is taken as the last child and the stop
                // list as the first child, so both must be elements with no whitespace text at the
                // ends.
                if(coloringProperties.getLastChild().getNodeType() != Node.ELEMENT_NODE) break;
                // In <a:gradFill rotWithShape="0"> tag rotWithShape determine scaled or not gradientStops colors depend on angle of rotation.
                // This attribute is read but ignored.
                Element gradProperties = (Element)coloringProperties.getLastChild();
                String rotWithShape = coloringProperties.getAttribute("rotWithShape");
                String gradAngle = gradProperties.getAttribute("ang");
                if(coloringProperties.getFirstChild().getNodeType() != Node.ELEMENT_NODE) break;
                Element gsLst = (Element)coloringProperties.getFirstChild();
                NodeList gradientStops = gsLst.getChildNodes();
                List<VsdxColorProperties> gradStopColors = new ArrayList<>();
                for(int i = 0; i < gradientStops.getLength(); i++) {
                    if(gradientStops.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element gradientStop = (Element)gradientStops.item(i);
                    // A stop whose first child is not an element is skipped, so the list can hold
                    // fewer colors than there are stops.
                    if(gradientStop.getFirstChild().getNodeType() != Node.ELEMENT_NODE) continue;
                    Element clr_i = (Element)gradientStop.getFirstChild();
                    gradStopColors.add(parseColorWithStyles(clr_i));
                }
                shapeStyle.gradientStopsProperties = gradStopColors;
                String gradType = gradProperties.getLocalName();
                if("lin".equals(gradType)) {
                    shapeStyle.FillGradientDir = "0";
                    // The angle is in 60000ths of a degree and is turned into radians. For
                    // example, 5400000 / 60000 = 90 degrees, and 90 * PI / 180 = 1.5708. A missing
                    // angle is 0.
                    double angle = gradAngle.isEmpty() ? 0 : Double.parseDouble(gradAngle) / 60000;
                    shapeStyle.FillGradientAngle = Double.toString(angle * Math.PI / 180);
                }
                else { // path
                    // Any gradient element other than lin is treated as a path gradient, with
                    // fixed direction "8" and angle "0".
                    shapeStyle.FillGradientDir = "8";
                    shapeStyle.FillGradientAngle = "0";
                }
                shapeStyle.FillGradientEnabled = "1";
                break;
            case "pattFill":
                // Uses the first fgClr and bgClr descendants and casts their first child to
                // Element, so both must exist and start with a color element, or get(0) or the
                // cast throws.
                Element fgColor = (Element)VsdxParser.getElementsByLocalName(coloringProperties, "fgClr").get(0).getFirstChild();
                Element bgColor = (Element)VsdxParser.getElementsByLocalName(coloringProperties, "bgClr").get(0).getFirstChild();
                shapeStyle.FillForegroundProperties = parseColorWithStyles(fgColor);
                shapeStyle.FillBackgroundProperties = parseColorWithStyles(bgColor);
                shapeStyle.FillGradientEnabled = "0";
                break;
        }
        return shapeStyle;
    }
    
    /**
     * The color field holds the raw val. Each child modifier is stored under its local name, and a
     * repeated modifier keeps its last value.
     */
    private VsdxColorProperties parseColorWithStyles(Element clr) {
        VsdxColorProperties vsdxColorProperties = new VsdxColorProperties();
        vsdxColorProperties.color = clr.getAttribute("val");
        NodeList clrStyles = clr.getChildNodes();
        for(int k = 0; k < clrStyles.getLength(); k++) {
            if(clrStyles.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
            Element clrStyle = (Element)clrStyles.item(k);
            // For example, a lumMod child with val 75000 adds the entry "lumMod" -> "75000" to
            // ColorModifications.
            vsdxColorProperties.ColorModifications.put(clrStyle.getLocalName(), clrStyle.getAttribute("val"));
        }
        return vsdxColorProperties;
    }
    
    /**
     * Each extension element's first child is cast to Element without a type check, so a
     * whitespace text first child throws ClassCastException.
     */
    private void parseExtLstSection(Element extLstSection) {
        NodeList exts = extLstSection.getChildNodes();
        for(int i=0; i < exts.getLength(); i++) {
            if(exts.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element ext = (Element)exts.item(i).getFirstChild();
                parseExtension(ext);
            }
        }
    }

    /**
     * Dispatches on the inner element of an ext: ids go to the index fields, style lists go to the
     * shape and connector arrays, and variation style lists go to variationStyleSchemes.
     */
    private void parseExtension(Element ext) {
        NodeList styleLists, fillProps, lineProps;
        switch(ext.getLocalName()) {
            // The theme id comes from the schemeEnum attribute of the first child; a non-numeric
            // value throws NumberFormatException.
            case "themeScheme":
                if(ext.getFirstChild().getNodeType() != Node.ELEMENT_NODE) break;
                String id = ((Element)ext.getFirstChild()).getAttribute("schemeEnum");
                this.themeIndex = Integer.parseInt(id);
                break;
            // Connector fills and lines are parsed with the same parseFill and parseLineFill rules
            // used for shapes, into the three-slot connector arrays.
            case "fmtConnectorScheme":
                styleLists = ext.getChildNodes();
                int styleCount = styleLists.getLength(); 
                for(int i = 0; i < styleCount; i++) {
                    if(styleLists.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element styleList = (Element)styleLists.item(i);
                    switch(styleList.getLocalName()) {
                        case "fillStyleLst":
                            fillProps = styleList.getChildNodes();
                            for(int j2 = 0; j2 < fillProps.getLength(); j2++) {
                                if(fillProps.item(j2).getNodeType() != Node.ELEMENT_NODE) continue;
                                Element fillProp = (Element)fillProps.item(j2);
                                this.shapeConnectorFillStyles[j2] = parseFill(fillProp);
                            }
                            break;
                        case "lnStyleLst":
                            lineProps = styleList.getChildNodes();
                            for(int j2 = 0; j2 < lineProps.getLength(); j2++) {
                                if(lineProps.item(j2).getNodeType() != Node.ELEMENT_NODE) continue;
                                Element lineProp = (Element)lineProps.item(j2);
                                this.shapeConnectorLineStyles[j2] = parseLineFill(lineProp);
                            }
                            break;
                        // Effect and background fill lists of the connector scheme are ignored.
                        case "effectStyleLst":
                            break;
                        case "bgFillStyleLst":
                            break;
                    }
                }
                break;
            case "fmtSchemeEx":
                if(ext.getFirstChild().getNodeType() != Node.ELEMENT_NODE) break;
                String effectSchemeId = ((Element)ext.getFirstChild()).getAttribute("schemeEnum");
                this.effectSchemeIndex = Integer.parseInt(effectSchemeId);
                break;
            // Only sets FillPattern on fill styles that already exist, so the fmtScheme section
            // must come before extLst in the document, or the empty slot throws
            // NullPointerException.
            case "fillStyles":
                fillProps = ext.getChildNodes();
                for(int i = 0; i < fillProps.getLength(); i++) {
                    if(fillProps.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element fillProp = (Element)fillProps.item(i);
                    this.shapeFillStyles[i].FillPattern = fillProp.getAttribute("pattern");
                }
                break;
            case "lineStyles":
                // item(0) is taken as the connector line list and item(1) as the shape line list;
                // these positions count every child node, so both lists must be the first two
                // children with no text nodes between them.
                NodeList fmtConnectorSchemeLineStyles = ext.getChildNodes().item(0).getChildNodes();
                for(int i = 0; i < fmtConnectorSchemeLineStyles.getLength(); i++) {
                    if(fmtConnectorSchemeLineStyles.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element lineStyle = (Element)fmtConnectorSchemeLineStyles.item(i);
                    this.shapeConnectorLineStylesEx[i] = parseLineStyleEx(lineStyle);
                }
                NodeList fmtSchemeLineStyles = ext.getChildNodes().item(1).getChildNodes();
                for(int i = 0; i < fmtSchemeLineStyles.getLength(); i++) {
                    if(fmtSchemeLineStyles.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element lineStyle = (Element)fmtSchemeLineStyles.item(i);
                    VsdxShapeStyle shapeLineStyle = parseLineStyleEx(lineStyle);
                    this.shapeLineStylesEx[i] = shapeLineStyle;
                }
                break;
            case "fontStylesGroup":
                // item(0) is taken as the connector font list and item(1) as the shape font list,
                // under the same positional rule as lineStyles.
                NodeList connectorFontProps = ext.getChildNodes().item(0).getChildNodes();
                for(int i = 0; i < connectorFontProps.getLength(); i++) {
                    if(connectorFontProps.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    this.shapeConnectorFontStyles[i] = parseFontStyles((Element)connectorFontProps.item(i));
                }
                NodeList fontProps = ext.getChildNodes().item(1).getChildNodes();
                for(int i = 0; i < fontProps.getLength(); i++) {
                    if(fontProps.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    this.shapeFontStyles[i] = parseFontStyles((Element)fontProps.item(i));
                }
                break;
            case "fmtConnectorSchemeEx":
                if(ext.getFirstChild().getNodeType() != Node.ELEMENT_NODE) break;
                String connectorSchemeId = ((Element)ext.getFirstChild()).getAttribute("schemeEnum");
                this.connectorSchemeIndex = Integer.parseInt(connectorSchemeId);
                break;
            // Replaces any earlier list, and keeps each variation's style maps in document order
            // so getThemeVariant can pair them with color variations by index.
            case "variationStyleSchemeLst":
               NodeList variations = ext.getChildNodes();
               this.variationStyleSchemes = new ArrayList<>();
               for(int i = 0; i < variations.getLength(); i++) {
                   if(variations.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                   Element variation = (Element)variations.item(i);
                   NodeList variationStyles = variation.getChildNodes();
                   List<Map<String, String>> varStyle = new ArrayList<>();
                   for(int j = 0; j < variationStyles.getLength(); j++) {
                       if(variationStyles.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                       Element variationStyle = (Element) variationStyles.item(j);
                       Map<String, String> variationStyleFormats = new HashMap<>();
                       variationStyleFormats.put("fillIdx", variationStyle.getAttribute("fillIdx"));
                       variationStyleFormats.put("lineIdx", variationStyle.getAttribute("lineIdx"));
                       variationStyleFormats.put("effectIdx", variationStyle.getAttribute("effectIdx"));
                       variationStyleFormats.put("fontIdx", variationStyle.getAttribute("fontIdx"));
                       varStyle.add(variationStyleFormats);
                   }
                   this.variationStyleSchemes.add(varStyle);
               }
               break;
        }
    }

    /**
     * Arrow and pattern values are kept as raw attribute strings, with "" for any that are absent.
     * A non-element first child yields an empty style, not null.
     */
    private VsdxShapeStyle parseLineStyleEx(Element lineStyle) {
        VsdxShapeStyle shapeStyle = new VsdxShapeStyle();
        if(lineStyle.getFirstChild().getNodeType() != Node.ELEMENT_NODE) return shapeStyle;
        Element lineEx = (Element)lineStyle.getFirstChild();
        shapeStyle.BeginArrow = lineEx.getAttribute("start");
        shapeStyle.BeginArrowSize = lineEx.getAttribute("startSize");
        shapeStyle.EndArrow = lineEx.getAttribute("end");
        shapeStyle.EndArrowSize = lineEx.getAttribute("endSize");
        shapeStyle.LinePattern = lineEx.getAttribute("pattern");
        return shapeStyle;
    }

    /**
     * The color sits two levels down, font style, then color wrapper, then color element; if
     * either level starts with a text node, FontProperties stays unset.
     */
    private VsdxShapeStyle parseFontStyles(Element fontProp) {
        VsdxShapeStyle fontStyle = new VsdxShapeStyle();
        if(fontProp.getFirstChild().getNodeType() != Node.ELEMENT_NODE) return fontStyle;
        Element color = (Element)fontProp.getFirstChild();
        if(color.getFirstChild().getNodeType() != Node.ELEMENT_NODE) return fontStyle;
        Element schemeColor = (Element)color.getFirstChild();
        fontStyle.FontProperties = parseColorWithStyles(schemeColor);
        return fontStyle;
    }
}
