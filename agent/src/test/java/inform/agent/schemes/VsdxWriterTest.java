/*
 * Builds in-memory schemes, writes them to VSDX through VsdxWriter and reads the bytes back,
 * either with Apache POI's XDGF model or as raw XML parts taken from the zip. sample() supplies
 * two pages of mixed shapes, and on() places each shape. part() extracts one package entry, while
 * find() and shapeWith() pull IDs out of that XML with regular expressions. The checks cover page
 * names, shape count and order, sizes in inches, embedded images, glued connectors, background
 * pages, back-page references and container links.
 */
package inform.agent.schemes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.agent.ServerSideHost;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xdgf.usermodel.XDGFPage;
import org.apache.poi.xdgf.usermodel.XDGFShape;
import org.apache.poi.xdgf.usermodel.XmlVisioDocument;
import org.junit.jupiter.api.Test;

class VsdxWriterTest {

    /**
     * Every text line gets the same SideY of 6; only its text varies.
     */
    static RectTextLine line(String text) {
        RectTextLine line = new RectTextLine();
        line.Text = text;
        line.SideY = 6;
        return line;
    }

    /**
     * Gives a shape its id, layer and origin, with y taken as seen on the page and stored negated,
     * so on(shape, 1, 101, 50, 30) yields OrgY -30. It returns the same shape so calls can be
     * nested; polylines get origin 0, 0 and carry their own points.
     */
    static <T extends BaseGraphic> T on(T shape, double id, double layer, double x, double y) {
        shape.ID = id;
        shape.LayerID = layer;
        shape.OrgX = x;
        shape.OrgY = -y;
        return shape;
    }

    /**
     * Two pages: a text block, an arrow, an ellipse, two images (PNG file, bitmap without file header),
     * two boxes glued by a connector, a group. The page shows the scheme's Y negated.
     */
    static Scheme sample() throws Exception {
        Scheme scheme = new Scheme();
        for (int p = 1; p <= 2; p++) {
            scheme.Pages.add(new SchemePage(p, "Page " + p, p - 1));
            PhxLayer layer = on(new PhxLayer(), 100 + p, 0, 0, 0);
            layer.PageId = p;
            layer.StringProps.Caption = "Layer " + p;
            scheme.add(layer);
        }
        Paragraph text = on(new Paragraph(), 1, 101, 50, 30);
        text.SideX = 60;
        text.SideY = 20;
        text.Lines.add(line("First paragraph"));
        text.Lines.add(line("Second paragraph"));
        scheme.add(text);
        Polyline arrow = on(new Polyline(), 2, 101, 0, 0);
        // Point pairs are x, y with y already negated, so the arrow runs from (20, 80) to (120,
        // 80) on the page.
        arrow.Points = new double[] {20, -80, 120, -80};
        arrow.EndVisArrowType = 1;
        arrow.EndVisArrowSize = 3;
        scheme.add(arrow);
        Ellipse ellipse = on(new Ellipse(), 3, 101, 150, 30);
        ellipse.SideX = 40;
        ellipse.SideY = 20;
        scheme.add(ellipse);
        PhxImage image = on(new PhxImage(), 4, 101, 150, 120);
        image.SideX = 20;
        image.SideY = 20;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        image.Content = png.toByteArray();
        scheme.add(image);
        Image bitmap = on(new Image(), 11, 101, 180, 120);
        bitmap.SideX = 20;
        bitmap.SideY = 20;
        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "bmp", bmp);
        // Dropping the first 14 bytes, the BMP file header, leaves a bitmap without file header,
        // the form Bmp is given in this test.
        bitmap.Bmp = Arrays.copyOfRange(bmp.toByteArray(), 14, bmp.size());
        scheme.add(bitmap);

        Rectangle from = on(new Rectangle(), 5, 102, 30, 30);
        Rectangle to = on(new Rectangle(), 6, 102, 130, 30);
        for (Rectangle box : new Rectangle[] {from, to}) {
            box.SideX = 20;
            box.SideY = 10;
            box.bColor = Color.YELLOW;
            box.GluePoints = new ArrayList<>();
            // The offset +10 from the origin of from at x 30 reaches x 40, and -10 from to at x
            // 130 reaches x 120, exactly the connector's two ends. The third value, id times 10,
            // is 50 and 60.
            box.GluePoints.add(new BaseGraphic.GluePoint(box == from ? 10 : -10, 0, box.ID * 10));
            scheme.add(box);
        }
        Polyline connector = on(new Polyline(), 7, 102, 0, 0);
        connector.Points = new double[] {40, -30, 120, -30};
        connector.GluePoints = new ArrayList<>();
        // The connector's glue points repeat its end points and carry 50 and 60, the values given
        // to the boxes' glue points, which is what produces the two Connect entries checked below.
        connector.GluePoints.add(new BaseGraphic.GluePoint(40, -30, 50));
        connector.GluePoints.add(new BaseGraphic.GluePoint(120, -30, 60));
        scheme.add(connector);
        GraphicBlock group = on(new GraphicBlock(), 8, 102, 80, 100);
        Rectangle a = on(new Rectangle(), 9, 102, -10, 0);
        Ellipse b = on(new Ellipse(), 10, 102, 10, 0);
        a.SideX = a.SideY = b.SideX = b.SideY = 10;
        group.Objects.add(a);
        group.Objects.add(b);
        scheme.add(group);
        return scheme;
    }

    @Test
    void writesTwoPagesThatPoiOpens() throws Exception {
        VsdxWriter writer = new VsdxWriter(sample());
        ServerSideHost host = new ServerSideHost();
        writer.setStateHost(host);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.saveToStream(null, out);

        XmlVisioDocument doc = new XmlVisioDocument(new ByteArrayInputStream(out.toByteArray()));
        List<XDGFPage> pages = new ArrayList<>(doc.getPages());
        assertEquals(List.of("Page 1", "Page 2"), pages.stream().map(XDGFPage::getName).collect(Collectors.toList()));
        List<XDGFShape> first = pages.get(0).getContent().getTopLevelShapes();
        // Page 1 holds five top-level shapes in insertion order: text, arrow, ellipse, image,
        // bitmap. So index 2 is the ellipse and index 3 the PNG image.
        assertEquals(5, first.size());
        assertEquals("First paragraph\nSecond paragraph", first.get(0).getTextAsString());
        // SideX 40 divided by 25.4 gives the width in inches, about 1.575.
        assertEquals(40 / 25.4, first.get(2).getWidth(), 1e-9);
        assertEquals("Foreign", first.get(3).getXmlObject().getType());
        // the bitmap became a BMP file that an image reader decodes
        PackagePart media = doc.getPackage().getPartsByName(Pattern.compile("/visio/media/image2.BMP")).get(0);
        assertEquals(4, ImageIO.read(media.getInputStream()).getWidth());
        // two boxes, the group, then the connector glued to both boxes
        List<XDGFShape> second = pages.get(1).getContent().getTopLevelShapes();
        assertEquals(4, second.size());
        // The group's two children stay nested under it instead of appearing as top-level shapes.
        assertEquals(2, second.get(2).getShapes().size());
        assertEquals("Dynamic connector", second.get(3).getXmlObject().getNameU());
        // One Connect element exists for each glued end of the connector.
        assertEquals(2, pages.get(1).getContent().getXmlObject().getConnects().getConnectArray().length);
        // After saving, the host holds the writer's final status text.
        assertEquals("Статус: VSDX-файл сформирован", host.getRequestStateText());
    }

    @Test
    void backgroundPageKeepsTheRelationshipsOfTheNextPages() throws Exception {
        Scheme scheme = sample();
        scheme.Pages.get(0).BkColor = Color.CYAN;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A background colour on page 1 makes the writer emit an extra page, so three pages come
        // back. The connector at index 3 of the last page shows that page still reaches the
        // content page 2 had.
        new VsdxWriter(scheme).saveToStream(null, out);

        XmlVisioDocument doc = new XmlVisioDocument(new ByteArrayInputStream(out.toByteArray()));
        List<XDGFPage> pages = new ArrayList<>(doc.getPages());
        assertEquals(3, pages.size());
        assertEquals("Dynamic connector", pages.get(2).getContent().getTopLevelShapes().get(3).getXmlObject().getNameU());
    }

    @Test
    void backgroundPageHasTheSchemeSizeInInches() throws Exception {
        Scheme scheme = new Scheme();
        scheme.Pages.add(new SchemePage(1, "Page 1", 0));
        PhxLayer layer = on(new PhxLayer(), 101, 0, 0, 0);
        layer.PageId = 1;
        scheme.add(layer);
        // The origin is at half of each side (130 of 260, 92.5 of 185), and the page width
        // asserted below equals the box width, so the box alone sets the scheme size.
        Rectangle box = on(new Rectangle(), 1, 101, 130, 92.5);
        box.SideX = 260;
        box.SideY = 185;
        scheme.add(box);
        scheme.Pages.get(0).BkColor = Color.CYAN;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new VsdxWriter(scheme).saveToStream(null, out);

        // The background page comes first in the document's page order.
        XDGFPage background = new XmlVisioDocument(new ByteArrayInputStream(out.toByteArray())).getPages().iterator().next();
        assertEquals(260 / 25.4, background.getPageSize().getWidth(), 1e-9);
        assertEquals(185 / 25.4, background.getContent().getTopLevelShapes().get(0).getHeight(), 1e-9);
    }

    /**
     * Writes the scheme and returns one zip entry of the package as UTF-8 text; a missing entry
     * fails with its name as the message.
     */
    static String part(Scheme scheme, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new VsdxWriter(scheme).saveToStream(null, out);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    return new String(zip.readAllBytes(), "UTF-8");
                }
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Returns group 1 of the first match; a regex that does not match fails the test with the
     * regex as the message.
     */
    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex);
        return m.group(1);
    }

    /**
     * Splitting on "<Shape " leaves each shape's attributes at the start of a chunk, so ^ID= reads
     * that shape's ID. The chunk before the first shape and nested shapes are searched too, and
     * the first chunk holding the text wins.
     */
    static String shapeWith(String text, String page) {
        for (String shape : page.split("<Shape ")) {
            if (shape.contains(text)) {
                return find("^ID=\"(\\d+)\"", shape);
            }
        }
        throw new AssertionError(text);
    }

    @Test
    void pageWithItsOwnColourAndABackPageNamesThatPage() throws Exception {
        Scheme scheme = sample();
        scheme.Pages.get(0).BkColor = Color.CYAN;
        // Page 2 is flagged as a back page and page 1 names it through backPageId, even though
        // page 1 also has its own colour.
        scheme.Pages.get(0).backPageId = 2;
        scheme.Pages.get(1).isBackPage = true;
        String pages = part(scheme, "visio/pages/pages.xml");
        // Page 1's BackPage attribute must hold the ID the writer gave page 2.
        assertEquals(find("<Page ID=\"(\\d+)\" Name=\"Page 2\"", pages), find("Name=\"Page 1\"[^>]* BackPage=\"(\\d+)\"", pages));
    }

    @Test
    void containerOnTheSecondPageNamesItsMembersShape() throws Exception {
        Scheme scheme = sample();
        Container container = on(new Container(), 20, 102, 130, 60);
        container.Objects.add(on(new Rectangle(), 21, 102, 0, 0));
        scheme.add(container);
        // The box is tied to the container only through ContainerID; the container's own Objects
        // hold a different rectangle.
        scheme.SortShapes.get(5).BG.ContainerID = 20;   // the box "from"
        String page = part(scheme, "visio/pages/page2.xml");
        // The shape whose formulas contain DEPENDSON(1, and the one with DEPENDSON(4, must each
        // name the other's sheet ID, which links container and member in both directions.
        assertTrue(page.contains("DEPENDSON(4,Sheet." + shapeWith("DEPENDSON(1,", page) + "!"));
        assertTrue(page.contains("DEPENDSON(1,Sheet." + shapeWith("DEPENDSON(4,", page) + "!"));
    }
}
