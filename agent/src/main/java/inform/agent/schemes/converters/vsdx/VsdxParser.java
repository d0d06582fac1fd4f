/*
 * Loads every ZIP entry into memory, then parses XML parts on demand and follows each part's
 * relationships to the ones it references, starting from the package's document part. The order of
 * reading matters. Styles are read before any shape so that applyStyle can find them, and masters
 * are read before pages, because reading master shapes fills masterShapeNodes, which page shapes
 * then look up to inherit from. Every parsed Document is recorded with its part name, so Rel
 * elements found inside it can be resolved against that part's own relationships.
 */
package inform.agent.schemes.converters.vsdx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a .vsdx package (a ZIP of XML parts found through their relationships) into a Vsdx: the
 * document's colours and style sheets (inheritance merged), its themes, masters and pages with
 * their shapes. A shape takes its cells from its styles, then from its master's shape, then from
 * its own cells and sections, each overlaying the one before. Themes are read, not applied: the
 * caller applies one with VsdxTheme.applyStyleToShape. All parsing happens in the constructor.
 */
public class VsdxParser {
    /**
     * Namespace of the id attribute on Rel elements, which relTargets reads to find the
     * relationship Id.
     */
    private static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    /** Cells named like a String field of VsdxShape set that field. */
    private static final Map<String, Field> SHAPE_CELLS = new HashMap<>();

    static {
        // getFields lists only public fields, inherited ones included, and only those of type
        // String are mapped, so cells are stored as raw strings.
        for (Field field : VsdxShape.class.getFields()) {
            if (field.getType() == String.class) {
                SHAPE_CELLS.put(field.getName(), field);
            }
        }
        // ID, Name and Type come from shape attributes in readShapes, so they are removed here to
        // keep a cell with the same name from overwriting them.
        SHAPE_CELLS.remove("ID");
        SHAPE_CELLS.remove("Name");
        SHAPE_CELLS.remove("Type");
    }

    /**
     * ZIP entry name to its bytes. Names have no leading slash, which matches the part names built
     * by rels. If two entries share a name, the later one wins.
     */
    private final Map<String, byte[]> parts = new HashMap<>();
    /**
     * Part name of each Document returned by xml, which lets relTargets load the relationships of
     * the part a node came from.
     */
    private final Map<Document, String> partNames = new HashMap<>();
    /** Shape nodes of the masters by "masterID/shapeID", and each master's first shape by "masterID". */
    private final Map<String, Element> masterShapeNodes = new HashMap<>();
    private final DocumentBuilder builder;
    private final Vsdx vsdx = new Vsdx();

    public VsdxParser(InputStream vsdxContent) throws IOException, SAXException, ParserConfigurationException {
        // The whole package is buffered first because parts are then fetched by name in whatever
        // order the relationships lead to.
        try (ZipInputStream zip = new ZipInputStream(vsdxContent)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                parts.put(entry.getName(), zip.readAllBytes());
            }
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // External general and parameter entities and external DTD loading are turned off, so
        // parsing reads nothing outside the package. A parser that lacks one of these features
        // makes setFeature throw ParserConfigurationException.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder = factory.newDocumentBuilder();

        // The package must have a relationship whose type ends in "/document". Only the first such
        // target is used, and with none, get(0) throws IndexOutOfBoundsException.
        String document = targets("", "/document").get(0);
        Element documentNode = xml(document).getDocumentElement();
        // Colours and styles must be filled before masters and pages, because applyStyle reads
        // vsdx.styles while shapes are built.
        readColors(documentNode);
        readStyles(documentNode);
        for (String theme : targets(document, "/theme")) {
            vsdx.themes.add(new VsdxThemeParser(xml(theme)).getTheme());
        }
        for (String masters : targets(document, "/masters")) {
            readMasters(masters);
        }
        for (String pages : targets(document, "/pages")) {
            readPages(pages);
        }
    }

    public Vsdx getVsdx() {
        return vsdx;
    }

    /**
     * The element children of parent whose local name is localName, in document order.
     */
    public static List<Element> getElementsByLocalName(Element parent, String localName) {
        // Only direct children are matched, unlike getElementsByTagName, which searches all
        // descendants. getLocalName gives a name only because the factory is namespace-aware, so
        // prefixed and unprefixed elements match alike.
        List<Element> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(child.getLocalName())) {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    /**
     * Each call parses afresh, so asking for the same part twice gives two distinct Documents, and
     * both are registered in partNames. A missing part raises IOException instead of a parse of
     * null.
     */
    private Document xml(String part) throws IOException, SAXException {
        byte[] content = parts.get(part);
        if (content == null) {
            throw new IOException("The package has no part " + part);
        }
        Document document = builder.parse(new ByteArrayInputStream(content));
        partNames.put(document, part);
        return document;
    }

    /**
     * The relationships of a part ("" for the package): Id to {Type, target part name}.
     */
    private Map<String, String[]> rels(String part) throws IOException, SAXException {
        // LinkedHashMap keeps relationships in file order, so targets returns them in that order.
        // A repeated Id keeps the later entry.
        Map<String, String[]> rels = new LinkedHashMap<>();
        int slash = part.lastIndexOf('/');
        // For "visio/pages/pages.xml" this gives "visio/pages/_rels/pages.xml.rels". For the
        // package, "" has no slash (index -1), which gives "_rels/.rels".
        String relsPart = part.substring(0, slash + 1) + "_rels/" + part.substring(slash + 1) + ".rels";
        if (parts.containsKey(relsPart)) {
            for (Element rel : getElementsByLocalName(xml(relsPart).getDocumentElement(), "Relationship")) {
                // Targets resolve against the source part. For example, "/visio/pages/pages.xml"
                // with "page1.xml" gives "/visio/pages/page1.xml", and stripping the leading slash
                // gives the ZIP entry name "visio/pages/page1.xml". A target that starts with "/"
                // resolves to itself.
                String target = URI.create("/" + part).resolve(rel.getAttribute("Target")).getPath().substring(1);
                rels.put(rel.getAttribute("Id"), new String[] {rel.getAttribute("Type"), target});
            }
        }
        return rels;
    }

    private List<String> targets(String part, String typeSuffix) throws IOException, SAXException {
        List<String> targets = new ArrayList<>();
        for (String[] rel : rels(part).values()) {
            // Matching only the end of the type URI makes the check independent of the namespace
            // the type belongs to.
            if (rel[0].endsWith(typeSuffix)) {
                targets.add(rel[1]);
            }
        }
        return targets;
    }

    /** The parts that the Rel children of node point to. */
    private List<String> relTargets(Element node) throws IOException, SAXException {
        List<String> targets = new ArrayList<>();
        // The node must come from a Document parsed through xml, or partNames has no name for it.
        // If an id is not among the part's relationships, rels.get returns null and the [1] access
        // throws.
        Map<String, String[]> rels = rels(partNames.get(node.getOwnerDocument()));
        for (Element rel : getElementsByLocalName(node, "Rel")) {
            targets.add(rels.get(rel.getAttributeNS(REL_NS, "id"))[1]);
        }
        return targets;
    }

    private static Map<String, String> cells(Element node) {
        // A null node, such as the result of firstRow on a section with no rows, gives an empty
        // map. A repeated N keeps the last value, and a missing V attribute gives "" under DOM
        // rules.
        Map<String, String> cells = new HashMap<>();
        if (node != null) {
            for (Element cell : getElementsByLocalName(node, "Cell")) {
                cells.put(cell.getAttribute("N"), cell.getAttribute("V"));
            }
        }
        return cells;
    }

    private static Element firstRow(Element section) {
        // Returns null when there are no rows, and cells accepts that.
        List<Element> rows = getElementsByLocalName(section, "Row");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private void readColors(Element documentNode) {
        // Map from ColorEntry IX to its RGB string, replaced on each call. A repeated IX keeps the
        // later entry.
        vsdx.documentColors = new HashMap<>();
        for (Element colors : getElementsByLocalName(documentNode, "Colors")) {
            for (Element entry : getElementsByLocalName(colors, "ColorEntry")) {
                vsdx.documentColors.put(entry.getAttribute("IX"), entry.getAttribute("RGB"));
            }
        }
    }

    private void readStyles(Element documentNode) {
        vsdx.styles = new HashMap<>();
        for (Element sheets : getElementsByLocalName(documentNode, "StyleSheets")) {
            for (Element sheet : getElementsByLocalName(sheets, "StyleSheet")) {
                VsdxStyle style = new VsdxStyle();
                // Missing TextStyle, FillStyle or LineStyle attributes are stored as "" because
                // getAttribute returns an empty string for them.
                style.ID = sheet.getAttribute("ID");
                style.TextStyleID = sheet.getAttribute("TextStyle");
                style.FillStyleID = sheet.getAttribute("FillStyle");
                style.LineStyleID = sheet.getAttribute("LineStyle");
                style.cellValues = cells(sheet);
                for (Element section : getElementsByLocalName(sheet, "Section")) {
                    // Only the first row of the Character and Paragraph sections is kept, and
                    // sections with any other name are skipped.
                    switch (section.getAttribute("N")) {
                        case "Character":
                            style.characterValues = cells(firstRow(section));
                            break;
                        case "Paragraph":
                            style.paragraphValues = cells(firstRow(section));
                            break;
                        case "FillGradient":
                            style.fillGradientValues = new VsdxGradientStops();
                            readGradient(section, style.fillGradientValues);
                            break;
                        default:
                            break;
                    }
                }
                vsdx.styles.put(style.ID, style);
            }
        }
        // Runs once, after the loop, so every sheet is already in the map when mergeStyles is
        // called.
        vsdx.mergeStyles(vsdx.styles);
    }

    /** Overlays the rows of a FillGradient section onto stops, matched by IX. */
    private static void readGradient(Element section, VsdxGradientStops stops) {
        // Stops are matched by their IX attribute. The scan keeps the last match, and any row with
        // an unmatched IX is appended. A cell the row lacks keeps its earlier value. For example,
        // an existing stop IX=0 with a colour, overlaid by a row IX=0 that has only
        // GradientStopPosition, keeps its colour and takes the new position.
        for (Element row : getElementsByLocalName(section, "Row")) {
            VsdxGradientStops.VsdxGradientStopsRow stop = null;
            for (VsdxGradientStops.VsdxGradientStopsRow r : stops.rows) {
                if (r.ID.equals(row.getAttribute("IX"))) {
                    stop = r;
                }
            }
            if (stop == null) {
                stop = new VsdxGradientStops.VsdxGradientStopsRow();
                stop.ID = row.getAttribute("IX");
                stops.rows.add(stop);
            }
            if (row.hasAttribute("Del")) {
                stop.Del = row.getAttribute("Del");
            }
            Map<String, String> cells = cells(row);
            stop.GradientStopColor = cells.getOrDefault("GradientStopColor", stop.GradientStopColor);
            stop.GradientStopPosition = cells.getOrDefault("GradientStopPosition", stop.GradientStopPosition);
        }
    }

    private void readMasters(String part) throws IOException, SAXException {
        Element mastersNode = xml(part).getDocumentElement();
        for (Element masterNode : getElementsByLocalName(mastersNode, "Master")) {
            VsdxMaster master = new VsdxMaster();
            master.ID = masterNode.getAttribute("ID");
            master.NameU = masterNode.getAttribute("NameU");
            // With several Rel targets, the shapes of each part are appended to the same master in
            // turn.
            for (String contents : relTargets(masterNode)) {
                readShapes(xml(contents).getDocumentElement(), master.shapes, master.ID, true);
            }
            vsdx.masters.add(master);
        }
    }

    private void readPages(String part) throws IOException, SAXException {
        Element pagesNode = xml(part).getDocumentElement();
        for (Element pageNode : getElementsByLocalName(pagesNode, "Page")) {
            VsdxPage page = new VsdxPage();
            page.ID = pageNode.getAttribute("ID");
            page.Name = pageNode.getAttribute("Name");
            // Only the value "1" marks a background page.
            page.background = "1".equals(pageNode.getAttribute("Background"));
            for (Element pageSheet : getElementsByLocalName(pageNode, "PageSheet")) {
                for (Element section : getElementsByLocalName(pageSheet, "Section")) {
                    if ("Layer".equals(section.getAttribute("N"))) {
                        // Layer rows are summed across the PageSheets of every page, so
                        // totalLayers is a document-wide count.
                        vsdx.totalLayers += getElementsByLocalName(section, "Row").size();
                    }
                }
            }
            for (String contents : relTargets(pageNode)) {
                // Top-level page shapes get no master ID, so they find a master only through their
                // own Master attribute.
                readShapes(xml(contents).getDocumentElement(), page.shapes, null, false);
            }
            vsdx.pages.add(page);
            if (page.background) {
                if (vsdx.backPages == null) {
                    vsdx.backPages = new ArrayList<>();
                }
                vsdx.backPages.add(page);
            }
        }
    }

    /**
     * Reads the shapes under the Shapes child of parent. In a master (inMaster) each shape node is
     * kept for the instances; on a page masterID is the master of the enclosing group instance.
     */
    private void readShapes(Element parent, VsdxShapes into, String masterID, boolean inMaster)
            throws IOException, SAXException {
        for (Element shapesNode : getElementsByLocalName(parent, "Shapes")) {
            for (Element node : getElementsByLocalName(shapesNode, "Shape")) {
                VsdxShape shape = new VsdxShape();
                shape.ID = node.getAttribute("ID");
                shape.Name = node.getAttribute("Name");
                shape.Type = node.getAttribute("Type");
                Element masterNode = null;
                String childMasterID = masterID;
                if (inMaster) {
                    // Indexes every master shape, nested ones too, under "masterID/shapeID".
                    // putIfAbsent keeps the first top-level shape as the master's default, since a
                    // parent is indexed before its children are read.
                    masterShapeNodes.put(masterID + "/" + shape.ID, node);
                    masterShapeNodes.putIfAbsent(masterID, node);
                    // The shape object is stored before its cells are read, and it is the same
                    // instance that is filled below, so baseShapes ends up holding the completed
                    // shape.
                    vsdx.baseShapes.put(masterID + "/" + shape.ID, shape);
                } else {
                    // Counts page shapes at every nesting depth and leaves master shapes out.
                    vsdx.totalShapes++;
                    if (node.hasAttribute("Master")) {
                        childMasterID = node.getAttribute("Master");
                        // With Master="2" and MasterShape="5" the key is "2/5". With Master="2"
                        // alone it is "2", the master's first shape. If nothing is found,
                        // masterNode stays null and only the shape's own styles and cells apply.
                        masterNode = masterShapeNodes.get(node.hasAttribute("MasterShape")
                                ? childMasterID + "/" + node.getAttribute("MasterShape") : childMasterID);
                    } else if (masterID != null && node.hasAttribute("MasterShape")) {
                        // A nested shape with no Master attribute resolves MasterShape against the
                        // master of the enclosing group instance.
                        masterNode = masterShapeNodes.get(masterID + "/" + node.getAttribute("MasterShape"));
                    }
                }
                // Later steps overwrite earlier ones through setCell. Styles go first, then the
                // master's shape node, then the shape's own node, so the shape's own cells have
                // the last word.
                applyStyle(shape, styleID(node, masterNode, "TextStyle"), VsdxStyle.TEXTSTYLE_PROPS);
                applyStyle(shape, styleID(node, masterNode, "FillStyle"), VsdxStyle.FILLSTYLE_PROPS);
                applyStyle(shape, styleID(node, masterNode, "LineStyle"), VsdxStyle.LINESTYLE_PROPS);
                if (masterNode != null) {
                    readShapeNode(shape, masterNode);
                }
                readShapeNode(shape, node);
                if (!getElementsByLocalName(node, "Shapes").isEmpty()) {
                    shape.shapes = new VsdxShapes();
                    // childMasterID is passed down, so the children of an instance resolve
                    // MasterShape against that instance's master.
                    readShapes(node, shape.shapes, childMasterID, inMaster);
                }
                into.shapes.add(shape);
            }
        }
    }

    private static String styleID(Element node, Element masterNode, String attribute) {
        // The shape's own attribute wins whenever it is present, even if empty. Otherwise the
        // master shape's attribute is used. applyStyle acts only if a style with the resulting ID
        // exists.
        return node.hasAttribute(attribute) || masterNode == null ? node.getAttribute(attribute)
                : masterNode.getAttribute(attribute);
    }

    private void applyStyle(VsdxShape shape, String styleID, List<String> props) {
        VsdxStyle style = vsdx.styles.get(styleID);
        // Only the props listed for the style kind and present in the style's cells are copied,
        // and setCell drops any that VsdxShape has no field for.
        if (style != null && style.cellValues != null) {
            for (String prop : props) {
                if (style.cellValues.containsKey(prop)) {
                    setCell(shape, prop, style.cellValues.get(prop));
                }
            }
        }
    }

    private static void setCell(VsdxShape shape, String name, String value) {
        Field field = SHAPE_CELLS.get(name);
        // Names with no matching field are skipped silently. IllegalAccessException is rethrown
        // unchecked because no caller declares it.
        if (field != null) {
            try {
                field.set(shape, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Overlays the cells, sections and embedded data of one shape node onto shape. */
    private void readShapeNode(VsdxShape shape, Element node) throws IOException, SAXException {
        // Only top-level Cell children are read here, and cells inside sections go to the section
        // parsers. Each name occurs once in the map, so iteration order does not change the
        // result.
        for (Map.Entry<String, String> cell : cells(node).entrySet()) {
            setCell(shape, cell.getKey(), cell.getValue());
        }
        for (Element section : getElementsByLocalName(node, "Section")) {
            switch (section.getAttribute("N")) {
                case "Character":
                    new VsdxCharacterParser(this, section).parse(shape);
                    break;
                case "Geometry":
                    new VsdxGeometryParser(this, section).parse(shape);
                    break;
                case "FillGradient":
                    // Overlays onto the shape's existing gradient by IX, so an instance's rows
                    // merge with those already taken from its master's node.
                    readGradient(section, shape.fillGradient);
                    break;
                default:
                    break;
            }
        }
        for (Element data : getElementsByLocalName(node, "ForeignData")) {
            VsdxForeignData foreignData = new VsdxForeignData();
            foreignData.attributes = new HashMap<>();
            NamedNodeMap attributes = data.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                // Attributes are stored under their node name, prefix included, because the DOM is
                // namespace-aware.
                foreignData.attributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            // With several Rel targets, the last one sets rawData and rawFormat. rawData is null
            // if the target part is not in the package.
            for (String target : relTargets(data)) {
                foreignData.rawData = parts.get(target);
                foreignData.rawFormat = VsdxForeignData.getOleFormat(Paths.get(target));
            }
            // The first ForeignData met becomes the shape's object. A later one, for example the
            // instance's own node after the master's, is merged in through applyProperties, and
            // its format replaces the old one only when it carried raw bytes.
            if (shape.foreignData == null) {
                shape.foreignData = foreignData;
            } else {
                shape.foreignData.applyProperties(foreignData);
                if (foreignData.rawData != null) {
                    shape.foreignData.rawFormat = foreignData.rawFormat;
                }
            }
        }
    }
}
