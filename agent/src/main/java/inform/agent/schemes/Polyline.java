/*
 * Reads and writes a line's points, arrow types and sizes, and connector routing on top of
 * BaseShape's pen settings. The points travel as one double array and are written only when set.
 * The arrow types share a tag with ConnectorView, and the two arrow sizes share another.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * An open line through Points (interleaved x, y pairs) with optional arrows at its ends. Arrow
 * types are the scheme's codes (0 none); sizes are millimetres. ConnectorView chooses how a
 * connector is routed.
 */
public class Polyline extends BaseShape {
    public double[] Points;
    public int StartVisArrowType;
    public int EndVisArrowType;
    public double StartVisArrowSize;
    public double EndVisArrowSize;
    public int ConnectorView;

    @Override
    public int shapeType() {
        return 210;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            case 181: Points = SchemeParser.getDoubles(reader); break;
            // The order start type, end type, ConnectorView must match toBytes in writeTags;
            // ConnectorView travels in this tag even though it is not an arrow setting.
            case 182: StartVisArrowType = reader.getInt(); EndVisArrowType = reader.getInt(); ConnectorView = reader.getInt(); break;
            case 183: StartVisArrowSize = reader.getDouble(); EndVisArrowSize = reader.getDouble(); break;
            default: super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        if (Points != null) {
            writer.putRaw(181, SchemeParser.toBytes(Points));
        }
        writer.putRaw(182, SchemeParser.toBytes(StartVisArrowType, EndVisArrowType, ConnectorView));
        writer.putRaw(183, SchemeParser.toBytes(StartVisArrowSize, EndVisArrowSize));
    }
}
