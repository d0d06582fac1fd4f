/*
 * Adds the guide's direction to a shape's pen and brush tags, storing it as one integer tag after
 * BaseShape's tags.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A guide line across the page through its origin; Direct 1 is vertical, otherwise horizontal.
 */
public class Guide extends BaseShape {
    public int Direct;

    @Override
    public int shapeType() {
        return 213;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        if (tag == 189) {
            Direct = reader.getInt();
        } else {
            super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        // Direct is always written, so a guide read without the tag is saved back with Direct 0,
        // which draws horizontal.
        writer.putInt32(189, Direct);
    }
}
