/*
 * Adds the angles and the pie kind to an ellipse, so a pie also stores Slices and the rectangle
 * size through its parents' tags.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A part of an ellipse from StartAngle to EndAngle (degrees). PieType: 0 arc (open), 1 sector
 * (closed through the centre), 2 chord.
 */
public class Pie extends Ellipse {
    public double StartAngle;
    public double EndAngle;
    public byte PieType;

    @Override
    public int shapeType() {
        return 203;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        // Both angles share one tag and are read start first, matching toBytes(StartAngle,
        // EndAngle) in writeTags; PieType travels alone as a single byte.
        if (tag == 187) {
            StartAngle = reader.getDouble();
            EndAngle = reader.getDouble();
        } else if (tag == 188) {
            PieType = reader.getByte();
        } else {
            super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        writer.putRaw(187, SchemeParser.toBytes(StartAngle, EndAngle));
        writer.putInt08(188, PieType);
    }
}
