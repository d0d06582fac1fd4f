/*
 * Builds a small Visio package in memory from XML strings, zips it, runs VsdxParser over it and
 * checks the model it produces. parts() supplies the package as path-to-content pairs. Each test
 * takes a fresh copy, edits single parts by string replacement and passes the result to read(),
 * which writes the zip. The tests cover colour lookup, style inheritance, master instances, pages,
 * character and geometry rows, embedded pictures, theme application, and an external entity that
 * must stay unexpanded.
 */
package inform.agent.schemes.converters.vsdx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads a .vsdx package written by hand: a theme, a master, two pages, a shape with two character
 * rows and a geometry section, an embedded picture.
 */
class VsdxParserTest {
    /**
     * Default relationships namespace, spliced as an attribute string into every _rels part.
     */
    private static final String R = " xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"";
    /**
     * Prefix for Visio relationship types; the parts below append document, masters, master, pages
     * and page to it.
     */
    private static final String V = "http://schemas.microsoft.com/visio/2010/relationships/";
    /**
     * Office relationships namespace, used both as the r: prefix in M and as the base of the theme
     * and image relationship types.
     */
    private static final String O = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    /**
     * Visio main namespace plus the r prefix, so every Rel r:id attribute in the content parts is
     * bound to a namespace.
     */
    private static final String M = " xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\" xmlns:r=\"" + O + "\"";
    /**
     * Written as visio/media/image1.emf and compared byte for byte with the parsed foreign data.
     */
    private static final byte[] PICTURE = {1, 0, 0, 0, 'E', 'M', 'F'};

    /**
     * Each call returns a new LinkedHashMap, so tests may change or drop entries without affecting
     * each other, and the zip keeps insertion order. The relationship chain runs from the root
     * rels to document.xml, then on to masters, pages and theme.
     */
    private static Map<String, String> parts() {
        Map<String, String> parts = new LinkedHashMap<>();
        parts.put("_rels/.rels", "<Relationships" + R + "><Relationship Id=\"rId1\" Type=\"" + V + "document\" Target=\"visio/document.xml\"/></Relationships>");
        parts.put("visio/_rels/document.xml.rels", "<Relationships" + R + ">"
                + "<Relationship Id=\"rId1\" Type=\"" + V + "masters\" Target=\"masters/masters.xml\"/>"
                + "<Relationship Id=\"rId2\" Type=\"" + V + "pages\" Target=\"pages/pages.xml\"/>"
                + "<Relationship Id=\"rId3\" Type=\"" + O + "/theme\" Target=\"theme/theme1.xml\"/></Relationships>");
        // Style 0 holds concrete line, fill and font values. Style 3 names 0 as its line, fill and
        // text parent, overrides the fill with colour index 24 and the size, and leaves its line
        // colour Themed.
        parts.put("visio/document.xml", "<VisioDocument" + M + "><Colors><ColorEntry IX=\"24\" RGB=\"#123456\"/></Colors><StyleSheets>\n"
                + " <StyleSheet ID=\"0\"><Cell N=\"LineColor\" V=\"#FF0000\"/><Cell N=\"LineWeight\" V=\"0.01\"/><Cell N=\"FillForegnd\" V=\"#00FF00\"/>"
                + "<Cell N=\"QuickStyleFillMatrix\" V=\"1\"/><Cell N=\"QuickStyleLineMatrix\" V=\"1\"/><Cell N=\"QuickStyleFontMatrix\" V=\"1\"/>"
                + "<Section N=\"Character\"><Row IX=\"0\"><Cell N=\"Font\" V=\"Calibri\"/><Cell N=\"Size\" V=\"0.1111\"/></Row></Section></StyleSheet>\n"
                + " <StyleSheet ID=\"3\" LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\"><Cell N=\"LineColor\" V=\"Themed\" F=\"THEMEVAL()\"/>"
                + "<Cell N=\"FillForegnd\" V=\"24\"/><Section N=\"Character\"><Row IX=\"0\"><Cell N=\"Size\" V=\"0.1667\"/></Row></Section></StyleSheet>\n"
                + "</StyleSheets></VisioDocument>");
        parts.put("visio/masters/masters.xml", "<Masters" + M + "><Master ID=\"2\" NameU=\"Box\"><Rel r:id=\"rId1\"/></Master></Masters>");
        parts.put("visio/masters/_rels/masters.xml.rels", "<Relationships" + R + "><Relationship Id=\"rId1\" Type=\"" + V + "master\" Target=\"master1.xml\"/></Relationships>");
        // The master's only shape uses style 3 and adds its own fill and line pattern, which
        // instances of master 2 inherit.
        parts.put("visio/masters/master1.xml", "<MasterContents" + M + "><Shapes><Shape ID=\"5\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">"
                + "<Cell N=\"FillForegnd\" V=\"#ABCDEF\"/><Cell N=\"LinePattern\" V=\"2\"/></Shape></Shapes></MasterContents>");
        // Page 0 names page 1 as its back page and carries one layer row; page 1 is flagged as a
        // background page.
        parts.put("visio/pages/pages.xml", "<Pages" + M + ">\n <Page ID=\"0\" Name=\"Page-1\" BackPage=\"1\"><PageSheet><Section N=\"Layer\"><Row IX=\"0\"/></Section></PageSheet><Rel r:id=\"rId1\"/></Page>\n"
                + " <Page ID=\"1\" Name=\"Background\" Background=\"1\"><Rel r:id=\"rId2\"/></Page>\n</Pages>");
        parts.put("visio/pages/_rels/pages.xml.rels", "<Relationships" + R + "><Relationship Id=\"rId1\" Type=\"" + V + "page\" Target=\"page1.xml\"/>"
                + "<Relationship Id=\"rId2\" Type=\"" + V + "page\" Target=\"page2.xml\"/></Relationships>");
        // Shape 1 leaves fill, line colour, weight and cap as Themed and picks quick-style
        // colours, so the theme tests have cells to fill; shape 2 is a picture linked through
        // rId1.
        parts.put("visio/pages/page1.xml", "<PageContents" + M + "><Shapes>\n <Shape ID=\"1\" LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\">"
                + "<Cell N=\"FillForegnd\" V=\"Themed\"/><Cell N=\"LineColor\" V=\"Themed\"/><Cell N=\"LineWeight\" V=\"Themed\"/><Cell N=\"LineCap\" V=\"Themed\"/>"
                + "<Cell N=\"QuickStyleFillColor\" V=\"2\"/><Cell N=\"QuickStyleFontColor\" V=\"0\"/>\n"
                + "  <Section N=\"Character\"><Row IX=\"0\"><Cell N=\"Font\" V=\"Arial\"/><Cell N=\"Color\" V=\"Themed\"/></Row>"
                + "<Row IX=\"1\"><Cell N=\"Color\" V=\"#00FF00\"/><Cell N=\"DblUnderline\" V=\"1\"/></Row></Section>\n"
                + "  <Section N=\"Geometry\" IX=\"0\"><Cell N=\"NoFill\" V=\"1\"/><Row T=\"MoveTo\" IX=\"1\"><Cell N=\"X\" V=\"0\"/><Cell N=\"Y\" V=\"0\"/></Row>"
                + "<Row T=\"LineTo\" IX=\"2\"><Cell N=\"X\" V=\"1\"/></Row><Row T=\"ArcTo\" IX=\"3\"><Cell N=\"Y\" V=\"1\"/><Cell N=\"A\" V=\"0.2\"/></Row>"
                + "<Row T=\"NURBSTo\" IX=\"4\"><Cell N=\"X\" V=\"0\"/><Cell N=\"E\" V=\"0\" F=\"NURBS(1,3,0,0,0.5,1,0,1)\"/></Row></Section>\n </Shape>\n"
                + " <Shape ID=\"2\" Type=\"Foreign\"><ForeignData ForeignType=\"EnhMetaFile\" ObjectWidth=\"1.5\" ObjectHeight=\"0.75\" ExtentX=\"3810\" ExtentY=\"1905\">"
                + "<Rel r:id=\"rId1\"/></ForeignData></Shape>\n</Shapes></PageContents>");
        // The relative target resolves against visio/pages to visio/media/image1.emf, the entry
        // read() adds after the map parts.
        parts.put("visio/pages/_rels/page1.xml.rels", "<Relationships" + R + "><Relationship Id=\"rId1\" Type=\"" + O + "/image\" Target=\"../media/image1.emf\"/></Relationships>");
        // Shape 7 is an instance of master 2 and overrides only its line colour.
        parts.put("visio/pages/page2.xml", "<PageContents" + M + "><Shapes><Shape ID=\"7\" Master=\"2\"><Cell N=\"LineColor\" V=\"#0000FF\"/></Shape></Shapes></PageContents>");
        String a = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:vt=\"http://schemas.microsoft.com/office/visio/2012/theme\"";
        // The theme holds one fill, one line and one font style, each using a scheme colour or the
        // phClr placeholder, and scheme IDs 60, 61 and 62 in its extension lists.
        parts.put("visio/theme/theme1.xml", "<a:theme " + a + "><a:themeElements><a:clrScheme><a:dk1><a:srgbClr val=\"000000\"/></a:dk1>"
                + "<a:lt1><a:sysClr val=\"window\"/></a:lt1><a:accent1><a:srgbClr val=\"4472C4\"/></a:accent1><a:accent2><a:srgbClr val=\"ED7D31\"/></a:accent2>"
                + "<a:extLst><a:ext><vt:schemeID schemeEnum=\"60\"/></a:ext><a:ext><vt:bkgnd><a:srgbClr val=\"FFFFFF\"/></vt:bkgnd></a:ext>"
                + "<a:ext><vt:variationClrSchemeLst><vt:variationClrScheme monotone=\"0\"><vt:varColor1><a:srgbClr val=\"4472C4\"/></vt:varColor1>"
                + "</vt:variationClrScheme></vt:variationClrSchemeLst></a:ext></a:extLst></a:clrScheme>"
                + "<a:fontScheme><a:majorFont><a:latin typeface=\"Calibri Light\"/></a:majorFont><a:extLst><a:ext><vt:schemeID schemeEnum=\"61\"/></a:ext></a:extLst></a:fontScheme>"
                + "<a:fmtScheme><a:fillStyleLst><a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill></a:fillStyleLst>"
                + "<a:lnStyleLst><a:ln w=\"12700\" cap=\"flat\"><a:solidFill><a:schemeClr val=\"accent2\"/></a:solidFill></a:ln></a:lnStyleLst></a:fmtScheme>"
                + "<a:extLst><a:ext><vt:themeScheme><vt:schemeID schemeEnum=\"62\"/></vt:themeScheme></a:ext><a:ext><vt:fontStylesGroup><vt:connectorFontStyles/>"
                + "<vt:fontStyles><vt:fontProps><vt:color><a:schemeClr val=\"phClr\"/></vt:color></vt:fontProps></vt:fontStyles></vt:fontStylesGroup></a:ext></a:extLst>"
                + "</a:themeElements></a:theme>");
        return parts;
    }

    /**
     * The picture entry goes in after all text parts. Closing the ZipOutputStream at the end of
     * the try block finishes the archive before its bytes are taken; reading them earlier would
     * give an incomplete zip.
     */
    private static Vsdx read(Map<String, String> parts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> part : parts.entrySet()) {
                zip.putNextEntry(new ZipEntry(part.getKey()));
                zip.write(part.getValue().getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("visio/media/image1.emf"));
            zip.write(PICTURE);
        }
        return new VsdxParser(new ByteArrayInputStream(bytes.toByteArray())).getVsdx();
    }

    @Test
    void readsColoursStylesPagesRowsAndForeignData() throws Exception {
        Vsdx vsdx = read(parts());
        // Index 24 is defined in the document's Colors; index 4 is not, yet still resolves to
        // blue.
        assertEquals(new Color(0x12, 0x34, 0x56), vsdx.parseColor("24"));
        assertEquals(Color.BLUE, vsdx.parseColor("4"));
        // style 3 keeps its own fill, takes the parent's line colour in place of "Themed"
        VsdxStyle normal = vsdx.styles.get("3");
        assertEquals("24", normal.cellValues.get("FillForegnd"));
        assertEquals("#FF0000", normal.cellValues.get("LineColor"));
        assertEquals("0.01", normal.cellValues.get("LineWeight"));
        // Character values merge per cell: Font comes from style 0, and Size from style 3's own
        // row.
        assertEquals(Map.of("Font", "Calibri", "Size", "0.1667"), normal.characterValues);

        assertEquals(2, vsdx.pages.size());
        assertEquals("Page-1", vsdx.pageById("0").Name);
        assertEquals(List.of(vsdx.pageById("1")), vsdx.backPages);
        assertEquals(1, vsdx.totalLayers);
        // the master's instance: master cells over the styles, its own cell over the master's
        VsdxShape instance = vsdx.pageById("1").shapes.shapes.get(0);
        assertEquals("#ABCDEF", instance.FillForegnd);
        assertEquals("2", instance.LinePattern);
        assertEquals("#0000FF", instance.LineColor);
        // LineWeight reaches the instance in two steps: style 0 gives it to style 3, which the
        // master's shape uses.
        assertEquals("0.01", instance.LineWeight);

        VsdxShape box = vsdx.pageById("0").shapes.shapes.get(0);
        // Parsing alone keeps Themed cells as literal text; only applying a theme replaces them.
        assertEquals("Themed", box.LineColor);
        assertEquals(2, box.Characters.size());
        assertEquals("Arial", box.findCharacterById("0").Font);
        assertEquals("#00FF00", box.findCharacterById("1").Color);
        assertEquals("1", box.findCharacterById("1").DoubleULine);
        VsdxGeometry geometry = box.findGeometryById("0");
        assertEquals("1", geometry.NoFill);
        assertEquals(List.of("MoveTo", "LineTo", "ArcTo", "NURBSTo"), geometry.rows.stream().map(row -> row.T).toList());
        assertEquals("0.2", geometry.findRowById("3").A);
        // FunctionE holds the formula of cell E, not its value 0.
        assertEquals("NURBS(1,3,0,0,0.5,1,0,1)", geometry.findRowById("4").FunctionE);

        // The second shape on page 0. Its bytes come through the page's image relationship and its
        // sizes from the ForeignData attributes.
        VsdxForeignData picture = vsdx.pageById("0").shapes.shapes.get(1).foreignData;
        assertArrayEquals(PICTURE, picture.getRawData());
        assertEquals(VsdxForeignData.OleFormat.EMF, picture.getRawFormat());
        assertEquals(3810, picture.getExtentX());
        assertEquals(1905, picture.getExtentY());
        assertEquals(1.5, picture.getObjectWidth());
        assertEquals(0.75, picture.getObjectHeight());
    }

    @Test
    void readsAStyleThatNamesItselfAsItsParent() throws Exception {
        Map<String, String> parts = parts();
        parts.put("visio/document.xml", parts.get("visio/document.xml").replace("LineStyle=\"0\" FillStyle=\"0\" TextStyle=\"0\"",
                "LineStyle=\"3\" FillStyle=\"3\" TextStyle=\"3\""));
        // The read must finish even though style 3 names itself as its parent, and style 3 keeps
        // its own fill.
        assertEquals("24", read(parts).styles.get("3").cellValues.get("FillForegnd"));
    }

    @Test
    void appliesTheThemeToAShape() throws Exception {
        Vsdx vsdx = read(parts());
        VsdxTheme read = vsdx.themes.get(0);
        // lt1 is a system colour, which the scheme leaves out
        assertEquals(Map.of("dk1", "#000000", "accent1", "#4472C4", "accent2", "#ED7D31"), read.colorScheme);
        // 62, 60 and 61 match the schemeEnum values in the theme part's extension lists.
        VsdxTheme theme = VsdxTheme.constructTheme(62, 60, 0, 61, 0, vsdx.themes);
        VsdxShape box = vsdx.pageById("0").shapes.shapes.get(0);
        theme.applyStyleToShape(box, 0);
        assertEquals("#4472C4", box.FillForegnd);
        assertEquals("#ED7D31", box.LineColor);
        // The theme line width of 12700 EMU is 1/72 inch, since an inch is 914400 EMU; cap flat is
        // expected as "2".
        assertEquals(Double.toString(1.0 / 72), box.LineWeight);
        assertEquals("2", box.LineCap);
        assertEquals("#000000", box.findCharacterById("0").Color);
        // Row 1 had an explicit colour, so the theme leaves it; row 0 was Themed and takes
        // #000000, as does the shape's Character.
        assertEquals("#00FF00", box.findCharacterById("1").Color);
        assertEquals("#000000", box.Character.Color);

        Map<String, String> noTheme = parts();
        noTheme.remove("visio/theme/theme1.xml");
        // Both the theme part and its rId3 relationship are removed, so the document no longer
        // points at a theme.
        noTheme.put("visio/_rels/document.xml.rels", noTheme.get("visio/_rels/document.xml.rels").replaceAll("<Relationship Id=\"rId3\"[^>]*>", ""));
        Vsdx plain = read(noTheme);
        assertTrue(plain.themes.isEmpty());
        // With no themes, constructTheme returns null, so callers must check before calling
        // applyStyleToShape.
        assertNull(VsdxTheme.constructTheme(62, 60, 0, 61, 0, plain.themes));
    }

    @Test
    void appliesTheThemeToAShapeWithoutQuickStyleCells() throws Exception {
        Map<String, String> parts = parts();
        String theme = parts.get("visio/theme/theme1.xml");
        // six shape styles of each kind, as a drawing's theme holds them
        for (String style : List.of("<a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>",
                "<a:ln w=\"12700\" cap=\"flat\"><a:solidFill><a:schemeClr val=\"accent2\"/></a:solidFill></a:ln>",
                "<vt:fontProps><vt:color><a:schemeClr val=\"phClr\"/></vt:color></vt:fontProps>")) {
            theme = theme.replace(style, style.repeat(6));
        }
        parts.put("visio/theme/theme1.xml", theme);
        Vsdx vsdx = read(parts);
        // This shape carries no style and no QuickStyle cells, yet applying the theme still sets
        // its fill and line colours.
        VsdxShape picture = vsdx.pageById("0").shapes.shapes.get(1);   // no style, so no matrix cells
        VsdxTheme.constructTheme(62, 60, 0, 61, 0, vsdx.themes).applyStyleToShape(picture, 0);
        assertEquals("#000000", picture.FillForegnd);
        assertEquals("#ED7D31", picture.LineColor);
    }

    @Test
    void appliesAThemeLineWithoutFill() throws Exception {
        Map<String, String> parts = parts();
        parts.put("visio/theme/theme1.xml", parts.get("visio/theme/theme1.xml").replace("</a:ln></a:lnStyleLst>",
                "</a:ln><a:ln w=\"0\"><a:noFill/></a:ln></a:lnStyleLst>"));
        // Matrix value 2 picks the second line style, the added noFill one with width 0, whereas
        // appliesTheThemeToAShape, without this cell, got the first style's 12700 EMU.
        parts.put("visio/pages/page1.xml", parts.get("visio/pages/page1.xml").replace("<Cell N=\"QuickStyleFillColor\" V=\"2\"/>",
                "<Cell N=\"QuickStyleFillColor\" V=\"2\"/><Cell N=\"QuickStyleLineMatrix\" V=\"2\"/>"));
        Vsdx vsdx = read(parts);
        VsdxShape box = vsdx.pageById("0").shapes.shapes.get(0);
        VsdxTheme.constructTheme(62, 60, 0, 61, 0, vsdx.themes).applyStyleToShape(box, 0);
        assertEquals("0.0", box.LineWeight);
        // The fill is unaffected by the line matrix and stays #4472C4 as in the earlier test.
        assertEquals("#4472C4", box.FillForegnd);
    }

    @Test
    void readsAThemeLinearGradientWithoutAngle() throws Exception {
        Map<String, String> parts = parts();
        // The gradient is appended after the existing solid fill, so it sits at index 1 of
        // shapeFillStyles; its lin element has no ang attribute.
        parts.put("visio/theme/theme1.xml", parts.get("visio/theme/theme1.xml").replace("</a:fillStyleLst>",
                "<a:gradFill><a:gsLst><a:gs pos=\"0\"><a:schemeClr val=\"phClr\"/></a:gs></a:gsLst><a:lin scaled=\"0\"/></a:gradFill></a:fillStyleLst>"));
        VsdxTheme theme = read(parts).themes.get(0);
        // A missing angle reads as 0.0 instead of failing.
        assertEquals("0.0", theme.shapeFillStyles[1].FillGradientAngle);
        assertEquals("1", theme.shapeFillStyles[1].FillGradientEnabled);
    }

    @Test
    void leavesAnExternalEntityOfAPartUnread(@TempDir Path dir) throws Exception {
        Path cell = Files.writeString(dir.resolve("cell.xml"), "<Cell N=\"LineColor\" V=\"#C0FFEE\"/>");
        Map<String, String> parts = parts();
        // The DOCTYPE declares an external entity that points at a temp file holding a LineColor
        // cell, and places it after the shape's own cell.
        parts.put("visio/pages/page2.xml", "<!DOCTYPE PageContents [<!ENTITY cell SYSTEM \"" + cell.toUri() + "\">]>"
                + parts.get("visio/pages/page2.xml").replace("</Shape>", "&cell;</Shape>"));
        // The line colour is still the shape's own blue, so the entity was not expanded into the
        // shape, and the read itself succeeded.
        assertEquals("#0000FF", read(parts).pageById("1").shapes.shapes.get(0).LineColor);
    }
}
