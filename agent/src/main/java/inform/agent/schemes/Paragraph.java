/*
 * Keeps a text block's alignment, margins, spacing and font background together with its lines,
 * and moves them through the tagged stream on top of the rectangle's tags. Each line is its own
 * tag and is appended in arrival order, so Lines must keep its order for the text to read back the
 * same. isPart and getFontColor scan the lines to tell formatted text from plain text and to pick
 * a colour.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A text block in a rectangle. Align: 0 left, 1 right, 2 centre, 3 justify; VertAlign: 0 top,
 * 1 bottom, 2 middle.
 */
public class Paragraph extends Rectangle {
    public ArrayList<RectTextLine> Lines = new ArrayList<>();
    public byte Align;
    public int VertAlign;
    public boolean AutoSize;
    public boolean ShowBackground = true;
    public double LeftMargin;
    public double RightMargin;
    public double TopMargin;
    public double BottomMargin;
    public double LineSpacing;
    public double TabStopPosition;
    public int TransparentText;
    public double WidthScale = 1;
    public double exportSidesX;
    public double lfHeight;
    public Color fontBgColor;
    public boolean isFontBgColorSetted;

    /**
     * True when the text is formatted, that is some line holds parts.
     */
    public boolean isPart() {
        for (RectTextLine line : Lines) {
            if (line != null && !line.Parts.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The colour of the first part of the first line, or null when the text has none.
     */
    public Color getFontColor() {
        // Also returns null when that first part has no fontColor of its own; later parts and
        // lines are never checked.
        if (Lines.isEmpty() || Lines.get(0).Parts.isEmpty()) {
            return null;
        }
        return Lines.get(0).Parts.get(0).fontColor;
    }

    @Override
    public int shapeType() {
        return 208;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            case 161: Align = reader.getByte(); break;
            case 167: VertAlign = reader.getInt(); break;
            case 162: AutoSize = reader.getBoolean(); ShowBackground = reader.getBoolean(); break;
            case 163:
                // Tag 163 is a double array read by position. The eight values must stay in the
                // order toBytes writes them below, and WidthScale keeps its default of 1 when the
                // tag is absent.
                double[] m = SchemeParser.getDoubles(reader);
                LeftMargin = m[0]; RightMargin = m[1]; TopMargin = m[2]; BottomMargin = m[3];
                LineSpacing = m[4]; TabStopPosition = m[5]; WidthScale = m[6]; lfHeight = m[7];
                break;
            case 164: TransparentText = reader.getInt(); break;
            // The flag records that the tag was present, so writeTags emits tag 165 only for a
            // colour that was read in or was set together with the flag.
            case 165: fontBgColor = new Color(reader.getInt()); isFontBgColorSetted = true; break;
            case 166: Lines.add(SchemeParser.readLine(reader.getStreamReader())); break;
            default: super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        writer.putInt08(161, Align);
        writer.putInt32(167, VertAlign);
        writer.putRaw(162, new byte[] {(byte) (AutoSize ? 1 : 0), (byte) (ShowBackground ? 1 : 0)});
        writer.putRaw(163, SchemeParser.toBytes(LeftMargin, RightMargin, TopMargin, BottomMargin,
                LineSpacing, TabStopPosition, WidthScale, lfHeight));
        writer.putInt32(164, TransparentText);
        if (isFontBgColorSetted) {
            SchemeParser.putColor(writer, 165, fontBgColor);
        }
        for (RectTextLine line : Lines) {
            writer.putRaw(166, SchemeParser.lineToBytes(line));
        }
    }
}
