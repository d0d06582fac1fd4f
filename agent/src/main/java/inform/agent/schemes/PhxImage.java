/*
 * Adds the original image file's bytes, under their own tag, to everything Image stores, so a
 * saved object can carry both Content and the Bmp bitmap.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * An image kept as the bytes of its original file (PNG, JPEG, GIF, BMP or ICO).
 */
public class PhxImage extends Image {
    public byte[] Content;

    @Override
    public int shapeType() {
        return 214;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        if (tag == 152) {
            Content = reader.getRaw();
        } else {
            super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        // Skipped when null, so Content stays null when such an object is read back.
        if (Content != null) {
            writer.putRaw(152, Content);
        }
    }
}
