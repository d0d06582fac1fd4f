/*
 * Adds a size to the shape settings, stored as two doubles under one tag, and turns that size into
 * the four corner points around the origin.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A rectangle of SideX by SideY centred on its origin.
 */
public class Rectangle extends BaseShape {
    public double SideX;
    public double SideY;

    /**
     * The four corners, clockwise from the top left, as interleaved x, y pairs.
     */
    public double[] getRectPoints() {
        double x = SideX / 2;
        double y = SideY / 2;
        // Example: SideX 10 and SideY 4 give {-5, -2, 5, -2, 5, 2, -5, 2}; a zero side gives
        // corners that coincide in pairs.
        return new double[] {-x, -y, x, -y, x, y, -x, y};
    }

    @Override
    public int shapeType() {
        return 201;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        if (tag == 141) {
            SideX = reader.getDouble();
            SideY = reader.getDouble();
        } else {
            super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        writer.putRaw(141, SchemeParser.toBytes(SideX, SideY));
    }
}
