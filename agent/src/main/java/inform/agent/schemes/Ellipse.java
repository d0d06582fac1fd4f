/*
 * Extends the rectangle with a segment count, stored under one integer tag after the rectangle's
 * size and shape tags; every other tag goes to Rectangle.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * An ellipse inscribed in the rectangle (axes SideX and SideY); Slices is the number of segments
 * of the polygon that stands for it where a true ellipse cannot be drawn.
 */
public class Ellipse extends Rectangle {
    /**
     * Stays 64 when the stream has no Slices tag, because readTag overwrites it only on that tag.
     */
    public int Slices = 64;

    @Override
    public int shapeType() {
        return 202;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        if (tag == 186) {
            Slices = reader.getInt();
        } else {
            super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        writer.putInt32(186, Slices);
    }
}
