/*
 * Reads and writes a layer: its page, caption and visibility flags, and the pen, brush, font and
 * transparency defaults that shapes fall back on. The layer's objects come through GraphicBlock's
 * tags. The field initialisers are the values a layer keeps when the stream lacks a tag, because
 * readTag overwrites a field only on its matching tag.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;

/**
 * A layer of a page (PageId). Its pen, brush, width, transparency and font colour stand for every
 * shape that leaves its own unset. The cosmetic layer takes shapes that name no layer.
 */
public class PhxLayer extends GraphicBlock {
    public double PageId;
    public StringProperties StringProps = new StringProperties();
    public boolean Visible = true;
    public boolean Selectable = true;
    public boolean Exportable = true;
    public boolean Cosmetic;
    public Color pColor = Color.BLACK;
    public Color bColor = Color.WHITE;
    public Color BkColor;
    public Color FontColor = Color.BLACK;
    /**
     * PenPattern, BrushPattern and lWidth default to 0 here, while in BaseShape a -1 means "take
     * from the layer".
     */
    public int PenPattern;
    public int BrushPattern;
    public double lWidth;
    public int Transparent;
    public int TransparentBorder;

    @Override
    public int shapeType() {
        return 200;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            case 211: PageId = reader.getDouble(); break;
            case 212: StringProps.Caption = reader.getString(); break;
            // The four flags share one tag, and their read order must match the four bytes written
            // in writeTags.
            case 213: Visible = reader.getBoolean(); Selectable = reader.getBoolean(); Exportable = reader.getBoolean(); Cosmetic = reader.getBoolean(); break;
            case 214: pColor = new Color(reader.getInt()); break;
            case 215: bColor = new Color(reader.getInt()); break;
            case 216: BkColor = new Color(reader.getInt()); break;
            case 217: FontColor = new Color(reader.getInt()); break;
            // This tag holds a different set of four ints from BaseShape's tag 124: there is no
            // line cap, and the two transparencies are included instead.
            case 218: PenPattern = reader.getInt(); BrushPattern = reader.getInt(); Transparent = reader.getInt(); TransparentBorder = reader.getInt(); break;
            case 219: lWidth = reader.getDouble(); break;
            default: super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        writer.putDouble(211, PageId);
        SchemeParser.putString(writer, 212, StringProps.Caption);
        writer.putRaw(213, new byte[] {(byte) (Visible ? 1 : 0), (byte) (Selectable ? 1 : 0), (byte) (Exportable ? 1 : 0), (byte) (Cosmetic ? 1 : 0)});
        SchemeParser.putColor(writer, 214, pColor);
        SchemeParser.putColor(writer, 215, bColor);
        SchemeParser.putColor(writer, 216, BkColor);
        SchemeParser.putColor(writer, 217, FontColor);
        writer.putRaw(218, SchemeParser.toBytes(PenPattern, BrushPattern, Transparent, TransparentBorder));
        writer.putDouble(219, lWidth);
    }
}
