/*
 * Adds the dimension kind to a block whose member objects draw the lines and the value text; the
 * kind is kept under one integer tag, and every other tag is left to GraphicBlock.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A dimension: lines and a value text in a block. DimType 0 and 1 are linear (horizontal and
 * vertical) dimensions.
 */
public class Dimension extends GraphicBlock {
    public int DimType;

    @Override
    public int shapeType() {
        return 218;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        if (tag == 194) {
            DimType = reader.getInt();
        } else {
            super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        // DimType is always written, so a zero DimType is stored too.
        writer.putInt32(194, DimType);
    }
}
