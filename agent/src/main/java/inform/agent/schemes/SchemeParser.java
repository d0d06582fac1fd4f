/*
 * Translates between the tagged byte stream and the in-memory scheme. parse walks the top-level
 * tags and hands each nested stream to a reader for settings, pages, objects or primitives.
 * readObject creates the class from the shape type and lets the object consume its own tags. store
 * writes the same layout back through the stream helper, which collects one nested stream into a
 * byte array. Fixed-size numeric groups travel as raw little-endian arrays (toBytes, getDoubles,
 * getInts), so the reader and the writer must agree on the count and order of the values in each
 * group.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the stored tagged form of a scheme into the scheme, and writes it. The stream holds:
 * 1 the scheme's settings, 2 a page, 3 a layer or shape, 4 a chart table, 5 a library primitive,
 * each as a nested stream. An object's stream starts with its shape type (tag 1), followed by the
 * items its classes write.
 */
public class SchemeParser {
    private final Scheme scheme;

    SchemeParser(Scheme scheme) {
        this.scheme = scheme;
    }

    /**
     * Without full only the settings, pages and layers are read.
     */
    void parse(byte[] data, boolean full) throws IOException {
        TaggedReader reader = new TaggedReader(data);
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case 1: readSettings(reader.getStreamReader()); break;
                case 2: scheme.Pages.add(readPage(reader.getStreamReader())); break;
                case 3:
                    TaggedReader in = reader.getStreamReader();
                    // Peeks at the shape type; tagback then rewinds so that readObject can read
                    // tag 1 itself. Layers (200) are kept on every parse, other shapes only when
                    // full is set.
                    in.get(1);
                    int type = in.getInt();
                    if (type == 200 || full) {
                        in.tagback();
                        scheme.add(readObject(in));
                    }
                    break;
                // Chart tables are read on every parse, full or not.
                case 4: DiagramTable.loadDiagramTable(scheme, reader.getRaw()); break;
                case 5: if (full) {
                        readPrimitive(reader.getStreamReader());
                    }
                    break;
                // Tags without a case are skipped instead of failing the parse.
                default: reader.skip();
            }
        }
    }

    BaseGraphic readObject(TaggedReader in) throws IOException {
        in.get(1);
        // The type must come first. An unknown type throws IOException and aborts the whole parse.
        BaseGraphic graphic = create(in.getInt());
        while (in.next()) {
            // Each remaining tag goes to the object's readTag, which handles its own tags and
            // passes the others up to its superclass; Region, for example, takes 184.
            graphic.readTag(this, in, in.getCurrentTag());
        }
        return graphic;
    }

    private static BaseGraphic create(int type) throws IOException {
        switch (type) {
            case 200: return new PhxLayer();
            case 201: return new Rectangle();
            case 202: return new Ellipse();
            case 203: return new Pie();
            case 204: return new Polygon();
            case 205: return new Region();
            case 206: return new GraphicBlock();
            case 207: return new PhxGraphicInsert();
            case 208: return new Paragraph();
            case 209: return new Image();
            case 210: return new Polyline();
            case 211: return new Spline();
            case 213: return new Guide();
            case 214: return new PhxImage();
            case 215: return new Attribute();
            case 216: return new AttributeDef();
            case 217: return new AttributeRef();
            case 218: return new Dimension();
            case 232: return new Container();
            case 235: return new Diagram();
            default: throw new IOException("Unknown shape type " + type);
        }
    }

    private void readSettings(TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1: scheme.BkColor = new Color(in.getInt()); break;
                // Tag 2 holds the arrows flag followed by the grid flag, matching the two bytes
                // that store writes.
                case 2: scheme.drawArrows = in.getBoolean(); scheme.showGrid = in.getBoolean(); break;
                case 3: scheme.pageLayout = readLayout(in.getStreamReader()); break;
                default: in.skip();
            }
        }
    }

    private static SchemePage readPage(TaggedReader in) throws IOException {
        // The page ID is stored as a 32-bit int and becomes a double here. Tags 1, 2 and 3 are
        // read by number before the loop takes the rest.
        double id = in.getInt(1) + 0.0;
        in.get(2);
        String caption = in.getString();
        SchemePage page = new SchemePage(id, caption, in.getInt(3));
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 4: page.BkColor = new Color(in.getInt()); break;
                case 5:
                    // Five doubles in store's order: left, bottom, width, height, back page ID. A
                    // shorter group throws ArrayIndexOutOfBoundsException.
                    double[] d = getDoubles(in);
                    page.SchemePageLeft = d[0]; page.SchemePageBottom = d[1]; page.SchemePageWidth = d[2];
                    page.SchemePageHeight = d[3]; page.backPageId = d[4];
                    break;
                case 6: page.isBackPage = in.getBoolean(); break;
                case 7: page.pageLayout = readLayout(in.getStreamReader()); break;
                default: in.skip();
            }
        }
        return page;
    }

    private static SchemePageLayout readLayout(TaggedReader in) throws IOException {
        SchemePageLayout l = new SchemePageLayout();
        in.get(1);
        // Eight ints (flags stored as 0/1) followed by seven doubles, the same groups that
        // layoutToBytes writes.
        int[] i = getInts(in);
        l.active = i[0] != 0; l.format = i[1]; l.portrait = i[2] != 0; l.fitOnPages = i[3] != 0;
        l.hPageCount = i[4]; l.vPageCount = i[5]; l.scalePageType = i[6]; l.scalePage = i[7];
        in.get(2);
        double[] d = getDoubles(in);
        l.width = d[0]; l.height = d[1]; l.leftField = d[2]; l.rightField = d[3]; l.topField = d[4];
        l.bottomField = d[5]; l.scaleFloat = d[6];
        return l;
    }

    private void readPrimitive(TaggedReader in) throws IOException {
        in.get(1);
        // Tag 1 carries the ID followed by the LibID, as two doubles.
        Primitive prim = new Primitive(in.getDouble(), in.getDouble(), null);
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 2: prim.PrimParams.add(readParam(in.getStreamReader())); break;
                case 3: prim.BG = readObject(in.getStreamReader()); break;
                default: in.skip();
            }
        }
        // Primitives are not in SortShapes, so InitTmpProps never reaches them; a block primitive
        // is bounded here instead.
        if (prim.BG instanceof GraphicBlock) {
            new SchemeEngine(scheme).calcBlockBounds((GraphicBlock) prim.BG);
        }
        scheme.primitives.add(prim);
    }

    static PrimParam readParam(TaggedReader in) throws IOException {
        String[] s = new String[4];
        for (int i = 0; i < 4; i++) {
            in.get(i + 1);
            s[i] = in.getString();
        }
        in.get(5);
        String dict = in.getString();
        // An empty dictionary string becomes an empty list, because "".split gives one empty
        // entry. Otherwise the string is split on \n, the separator that paramToBytes joins with.
        // s[3], the Visio value type, is passed last.
        return new PrimParam(s[0], s[1], s[2], dict.isEmpty() ? new ArrayList<>() : Arrays.asList(dict.split("\n")), in.getInt(6), s[3]);
    }

    static RectTextLine readLine(TaggedReader in) throws IOException {
        RectTextLine line = new RectTextLine();
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1: line.Text = in.getString(); break;
                case 2: line.FontName = in.getString(); break;
                // Tag 3 packs an int and a double together (12 bytes), matching lineToBytes.
                case 3: line.FontStyle = in.getInt(); line.SideY = in.getDouble(); break;
                case 4:
                    TaggedReader p = in.getStreamReader();
                    RectTextLine.PartTextLine part = new RectTextLine.PartTextLine();
                    p.get(1);
                    part.text = p.getString();
                    p.get(2);
                    part.fontName = p.getString();
                    p.get(3);
                    part.fontStyle = p.getInt();
                    part.fontHeight = p.getDouble();
                    // new Color(int) ignores the alpha byte, so colours come back opaque.
                    part.fontColor = new Color(p.getInt());
                    part.ssScript = p.getInt();
                    line.Parts.add(part);
                    break;
                case 5:
                    double[] d = getDoubles(in);
                    line.paragraphLine = new RectTextLine.ParagraphLine();
                    line.paragraphLine.firstIndent = d[0]; line.paragraphLine.leftIndent = d[1];
                    line.paragraphLine.rightIndent = d[2]; line.paragraphLine.spaceBefore = d[3];
                    line.paragraphLine.spaceAfter = d[4];
                    break;
                default: in.skip();
            }
        }
        return line;
    }

    /**
     * Writes settings, pages, layers, shapes, tables and primitives in that order. Drawing order
     * survives because parse appends objects in stream order.
     */
    static byte[] store(Scheme scheme) throws IOException {
        return stream(w -> {
            w.putRaw(1, stream(s -> {
                putColor(s, 1, scheme.BkColor);
                s.putRaw(2, new byte[] {(byte) (scheme.drawArrows ? 1 : 0), (byte) (scheme.showGrid ? 1 : 0)});
                s.putRaw(3, layoutToBytes(scheme.pageLayout));
            }));
            for (SchemePage page : scheme.Pages) {
                w.putRaw(2, stream(p -> {
                    // The ID is rounded to a whole number because tag 1 is read back as an int.
                    p.putInt32(1, (int) page.getNormalizeId());
                    p.putString(2, page.getCaption());
                    p.putInt32(3, page.getOrder());
                    putColor(p, 4, page.BkColor);
                    p.putRaw(5, toBytes(page.SchemePageLeft, page.SchemePageBottom, page.SchemePageWidth,
                            page.SchemePageHeight, page.backPageId));
                    p.putBool(6, page.isBackPage);
                    if (page.pageLayout != null) {
                        p.putRaw(7, layoutToBytes(page.pageLayout));
                    }
                }));
            }
            for (SchemeObject obj : scheme.SortLayers) {
                w.putRaw(3, objectToBytes(obj.BG));
            }
            for (SchemeObject obj : scheme.SortShapes) {
                w.putRaw(3, objectToBytes(obj.BG));
            }
            if (scheme.diagTables != null) {
                for (DiagramTable table : scheme.diagTables) {
                    w.putRaw(4, DiagramTable.diagramTableToBlob(table));
                }
            }
            for (Primitive prim : scheme.primitives) {
                w.putRaw(5, stream(p -> {
                    p.putRaw(1, toBytes(prim.ID, prim.LibID));
                    for (PrimParam param : prim.PrimParams) {
                        p.putRaw(2, paramToBytes(param));
                    }
                    p.putRaw(3, objectToBytes(prim.BG));
                }));
            }
        });
    }

    static byte[] objectToBytes(BaseGraphic graphic) throws IOException {
        return stream(w -> {
            // The shape type goes first because readObject needs it to pick the class.
            w.putInt32(1, graphic.shapeType());
            graphic.writeTags(w);
            graphic.writeExtraTagged(w);
        });
    }

    static byte[] paramToBytes(PrimParam param) throws IOException {
        return stream(w -> {
            w.putString(1, param.getName());
            w.putString(2, param.getValue());
            w.putString(3, param.getCaption());
            w.putString(4, param.getVisioValueType());
            // Entries are joined with \n, and readParam splits them again.
            w.putString(5, String.join("\n", param.getDict()));
            w.putInt32(6, param.getVisioParamType());
        });
    }

    static byte[] lineToBytes(RectTextLine line) throws IOException {
        return stream(w -> {
            w.putString(1, line.Text);
            w.putString(2, line.FontName);
            // 12 bytes: the font style int followed by the height double, little-endian like
            // toBytes.
            ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(line.FontStyle).putDouble(line.SideY);
            w.putRaw(3, b.array());
            for (RectTextLine.PartTextLine part : line.Parts) {
                w.putRaw(4, stream(p -> {
                    p.putString(1, part.text);
                    p.putString(2, part.fontName);
                    // A missing font colour is stored as black. The part's group is 20 bytes:
                    // style, height, RGB and ssScript.
                    Color c = part.fontColor == null ? Color.BLACK : part.fontColor;
                    p.putRaw(3, ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(part.fontStyle)
                            .putDouble(part.fontHeight).putInt(c.getRGB()).putInt(part.ssScript).array());
                }));
            }
            RectTextLine.ParagraphLine pl = line.paragraphLine;
            if (pl != null) {
                w.putRaw(5, toBytes(pl.firstIndent, pl.leftIndent, pl.rightIndent, pl.spaceBefore, pl.spaceAfter));
            }
        });
    }

    private static byte[] layoutToBytes(SchemePageLayout l) throws IOException {
        return stream(w -> {
            // Booleans become 0/1 ints so that all eight values fit in one int group.
            w.putRaw(1, toBytes(l.active ? 1 : 0, l.format, l.portrait ? 1 : 0, l.fitOnPages ? 1 : 0,
                    l.hPageCount, l.vPageCount, l.scalePageType, l.scalePage));
            w.putRaw(2, toBytes(l.width, l.height, l.leftField, l.rightField, l.topField, l.bottomField, l.scaleFloat));
        });
    }

    /**
     * A writer callback that may throw IOException, which the standard functional interfaces do
     * not allow.
     */
    private interface Items {
        void write(TaggedWriter writer) throws IOException;
    }

    private static byte[] stream(Items items) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(os);
        items.write(w);
        // Flushing before toByteArray makes sure items still held by the writer reach the buffer.
        w.flush();
        return os.toByteArray();
    }

    static void putColor(TaggedWriter writer, int tag, Color color) {
        // A null colour writes nothing, so the colour reads back as null.
        if (color != null) {
            writer.putInt32(tag, color.getRGB());
        }
    }

    static void putString(TaggedWriter writer, int tag, String value) {
        if (value != null) {
            writer.putString(tag, value);
        }
    }

    static byte[] toBytes(double... values) {
        ByteBuffer b = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (double v : values) {
            b.putDouble(v);
        }
        return b.array();
    }

    static byte[] toBytes(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    static double[] getDoubles(TaggedReader reader) {
        ByteBuffer b = ByteBuffer.wrap(reader.getRaw()).order(ByteOrder.LITTLE_ENDIAN);
        // Trailing bytes short of a full value are dropped, so 20 bytes give 2 doubles. The view
        // buffer keeps the little-endian order.
        double[] values = new double[b.remaining() / 8];
        b.asDoubleBuffer().get(values);
        return values;
    }

    static int[] getInts(TaggedReader reader) {
        ByteBuffer b = ByteBuffer.wrap(reader.getRaw()).order(ByteOrder.LITTLE_ENDIAN);
        // Works like getDoubles with 4 bytes per int; for example, 32 bytes give the eight layout
        // ints.
        int[] values = new int[b.remaining() / 4];
        b.asIntBuffer().get(values);
        return values;
    }
}
