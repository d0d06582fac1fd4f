/*
 * Holds the pen, brush, line and transparency settings shared by drawn figures and moves them
 * through the tagged stream. readTag fills the fields for the tags it knows and hands every other
 * tag to the parent class. writeTags lets the parent write first and then appends its own tags.
 * Several values share one tag, so the order of reads inside a case must stay the same as the
 * order passed to toBytes or to the byte array.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;

/**
 * A drawn figure with pen and brush. A null colour, a pattern or width of -1 are taken from the
 * layer. Transparency runs from 0 (opaque) to 255.
 */
public abstract class BaseShape extends BaseGraphic {
    public Color pColor;
    public Color bColor;
    public Color BkColor;
    public int PenPattern = -1;
    public int BrushPattern = -1;
    public double lWidth = -1;
    public int LineCap;
    public int Transparent;
    public int TransparentBorder;
    public boolean TransparentByLayer;
    public boolean TransparentBorderByLayer;

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        // A subclass sees each tag before this switch does, so a subclass tag with one of these
        // numbers would shadow the setting handled here.
        switch (tag) {
            case 121: pColor = new Color(reader.getInt()); break;
            case 122: bColor = new Color(reader.getInt()); break;
            case 123: BkColor = new Color(reader.getInt()); break;
            case 124: PenPattern = reader.getInt(); BrushPattern = reader.getInt(); LineCap = reader.getInt(); break;
            case 125: lWidth = reader.getDouble(); break;
            case 126: Transparent = reader.getInt(); TransparentBorder = reader.getInt(); break;
            case 127: TransparentByLayer = reader.getBoolean(); TransparentBorderByLayer = reader.getBoolean(); break;
            default: super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        SchemeParser.putColor(writer, 121, pColor);
        SchemeParser.putColor(writer, 122, bColor);
        SchemeParser.putColor(writer, 123, BkColor);
        // The -1 defaults are written as they are, so after a round trip an unset pattern still
        // reads back as -1 and still means "take from the layer".
        writer.putRaw(124, SchemeParser.toBytes(PenPattern, BrushPattern, LineCap));
        writer.putDouble(125, lWidth);
        writer.putRaw(126, SchemeParser.toBytes(Transparent, TransparentBorder));
        writer.putRaw(127, new byte[] {(byte) (TransparentByLayer ? 1 : 0), (byte) (TransparentBorderByLayer ? 1 : 0)});
    }
}
