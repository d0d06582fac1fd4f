/*
 * Stores a container's list and layout flags, heading reference and category filters in the tagged
 * stream, on top of the block's own tags and members. readTag takes the container tags and passes
 * the rest to GraphicBlock. writeTags writes the block first and then each container tag. The
 * heading ID and edge are private and can be read only through their getters.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.Arrays;

/**
 * A container (or, AsList, a list) that holds the objects whose ContainerID is its ID. The
 * category settings are comma-separated lists. The heading is the member block with the
 * heading's ID, placed on edge 0 right, 1 left, 2 bottom or 3 top.
 */
public class Container extends GraphicBlock {
    public boolean AsList;
    public int AutomaticResize;
    public boolean Locked;
    public double Margin;
    public int ListAlignment;
    public int ListDirection;
    public String Categories;
    public String RequiredCategories;
    public String ExcludedCategories;
    public String ListRequiredCategories;
    public String ListExcludedCategories;

    private double headingId;
    private byte headingEdge;

    public double getHeadingId() {
        return headingId;
    }

    public byte getHeadingEdge() {
        return headingEdge;
    }

    @Override
    public int shapeType() {
        return 232;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            // Each tag packs several values, and the read order here must match the write order
            // below; for example, tag 196 carries AutomaticResize, ListAlignment and ListDirection
            // in that order.
            case 195: AsList = reader.getBoolean(); Locked = reader.getBoolean(); break;
            case 196: AutomaticResize = reader.getInt(); ListAlignment = reader.getInt(); ListDirection = reader.getInt(); break;
            case 197: Margin = reader.getDouble(); headingId = reader.getDouble(); headingEdge = reader.getByte(); break;
            case 198: Categories = reader.getString(); break;
            case 199: RequiredCategories = reader.getString(); break;
            case 200: ExcludedCategories = reader.getString(); break;
            case 203: ListRequiredCategories = reader.getString(); break;
            case 204: ListExcludedCategories = reader.getString(); break;
            default: super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        writer.putRaw(195, new byte[] {(byte) (AsList ? 1 : 0), (byte) (Locked ? 1 : 0)});
        writer.putRaw(196, SchemeParser.toBytes(AutomaticResize, ListAlignment, ListDirection));
        // The two doubles fill the first sixteen bytes, and copyOf grows the array to seventeen so
        // that the edge byte sits last, matching the read order Margin, headingId, headingEdge in
        // tag 197.
        byte[] b = Arrays.copyOf(SchemeParser.toBytes(Margin, headingId), 17);
        b[16] = headingEdge;
        writer.putRaw(197, b);
        // Each category list goes out under its own tag, as the same comma-separated string it was
        // read as.
        SchemeParser.putString(writer, 198, Categories);
        SchemeParser.putString(writer, 199, RequiredCategories);
        SchemeParser.putString(writer, 200, ExcludedCategories);
        SchemeParser.putString(writer, 203, ListRequiredCategories);
        SchemeParser.putString(writer, 204, ListExcludedCategories);
    }
}
