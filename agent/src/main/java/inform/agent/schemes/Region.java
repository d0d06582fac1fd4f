/*
 * Adds contour counts to a polyline's points. Tag 184 carries Counts as raw little-endian ints,
 * which are read through SchemeParser.getInts and written after the polyline's own tags; every
 * other tag is passed to Polyline.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A closed area bounded by cubic Bezier contours; Counts splits Points into contours (null: one contour).
 */
public class Region extends Polyline {
    public int[] Counts;

    @Override
    public int shapeType() {
        return 205;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        if (tag == 184) {
            Counts = SchemeParser.getInts(reader);
        } else {
            super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        // A null Counts writes no tag, so it reads back as null, which means one contour.
        if (Counts != null) {
            writer.putRaw(184, SchemeParser.toBytes(Counts));
        }
    }
}
