/*
 * Holds the fields every scheme graphic shares and reads and writes them as tagged items 101 to
 * 109. These fields are ID, layer, container, origin, visibility, scale locks, transformation and
 * glue points. A subclass overrides readTag for its own tags and calls super for the rest, and the
 * chain ends in readExtraTagged, which skips unknown items. writeTags writes the shared items
 * first, so a subclass that calls super then adds its own. The optional parts TransProps,
 * GluePoints and DynamicGluePoint stay null until they are read and are written only when present.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Root of every graphic object of a scheme. Coordinates are millimetres with the Y axis pointing
 * down; OrgX/OrgY place the object's own origin in its parent, and TransProps (null for identity)
 * rotates (degrees), skews, scales and shifts its geometry around that origin.
 */
public abstract class BaseGraphic {
    public static final double FloatTolerance = 1e-12;

    /**
     * A glue point in the object's own coordinates. Points of different objects that share a
     * non-zero joinId are glued together.
     */
    public static class GluePoint {
        public double ptX;
        public double ptY;
        public double joinId;

        public GluePoint(double ptX, double ptY, double joinId) {
            this.ptX = ptX;
            this.ptY = ptY;
            this.joinId = joinId;
        }
    }

    public static class Transformation {
        public double Angle;
        public double CenterX;
        public double CenterY;
        /**
         * Scale defaults to 1 so that a fresh Transformation leaves sizes unchanged. A stored 107
         * item overwrites all seven values.
         */
        public double ScaleX = 1;
        public double ScaleY = 1;
        public double SkewX;
        public double SkewY;
    }

    public static class StringProperties {
        public String Caption;
    }

    public double ID;
    public double LayerID;
    public double ContainerID;
    public double OrgX;
    public double OrgY;
    public boolean Hidden;
    public boolean FixScaleX;
    public boolean FixScaleY;
    /**
     * Not part of the stored form: readTag and writeTags never touch it.
     */
    public BaseGraphic ParentGB;
    public Transformation TransProps;
    public ArrayList<GluePoint> GluePoints;
    public GluePoint DynamicGluePoint;

    public abstract int shapeType();

    /**
     * Reads one item of the object's stored form; tags that no class of the object knows go to
     * readExtraTagged.
     */
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        switch (tag) {
            case 101: ID = reader.getDouble(); break;
            case 102: LayerID = reader.getDouble(); break;
            case 103: ContainerID = reader.getDouble(); break;
            // Paired values share one item and are read X first, then Y.
            case 104: OrgX = reader.getDouble(); OrgY = reader.getDouble(); break;
            case 105: Hidden = reader.getBoolean(); break;
            case 106: FixScaleX = reader.getBoolean(); FixScaleY = reader.getBoolean(); break;
            case 107:
                TransProps = new Transformation();
                // The seven doubles are taken in the order the write below uses. An array shorter
                // than seven throws ArrayIndexOutOfBoundsException.
                double[] t = SchemeParser.getDoubles(reader);
                TransProps.Angle = t[0]; TransProps.CenterX = t[1]; TransProps.CenterY = t[2];
                TransProps.ScaleX = t[3]; TransProps.ScaleY = t[4]; TransProps.SkewX = t[5]; TransProps.SkewY = t[6];
                break;
            case 108:
                // The list is created on the first 108 item, so an object without glue points
                // keeps null and writes none.
                if (GluePoints == null) {
                    GluePoints = new ArrayList<>();
                }
                // Java evaluates arguments left to right, so the three doubles are X, Y and joinId
                // in stream order.
                GluePoints.add(new GluePoint(reader.getDouble(), reader.getDouble(), reader.getDouble()));
                break;
            case 109: DynamicGluePoint = new GluePoint(reader.getDouble(), reader.getDouble(), reader.getDouble()); break;
            // Every tag that the chain of readTag overrides does not handle ends here.
            default: readExtraTagged(parser, reader, tag);
        }
    }

    protected void writeTags(TaggedWriter writer) throws IOException {
        // The scalar items are always written, even when they are zero or false.
        writer.putDouble(101, ID);
        writer.putDouble(102, LayerID);
        writer.putDouble(103, ContainerID);
        writer.putRaw(104, SchemeParser.toBytes(OrgX, OrgY));
        writer.putBool(105, Hidden);
        // Each flag is one byte, 1 or 0, in the same order as the two getBoolean reads of tag 106.
        writer.putRaw(106, new byte[] {(byte) (FixScaleX ? 1 : 0), (byte) (FixScaleY ? 1 : 0)});
        if (TransProps != null) {
            Transformation t = TransProps;
            writer.putRaw(107, SchemeParser.toBytes(t.Angle, t.CenterX, t.CenterY, t.ScaleX, t.ScaleY, t.SkewX, t.SkewY));
        }
        if (GluePoints != null) {
            for (GluePoint gp : GluePoints) {
                writer.putRaw(108, SchemeParser.toBytes(gp.ptX, gp.ptY, gp.joinId));
            }
        }
        if (DynamicGluePoint != null) {
            writer.putRaw(109, SchemeParser.toBytes(DynamicGluePoint.ptX, DynamicGluePoint.ptY, DynamicGluePoint.joinId));
        }
    }

    /**
     * Items that a subclass keeps beside the standard ones; unknown items are skipped.
     */
    protected void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        // Skipping the payload keeps the reader in step for the next item.
        reader.skip();
    }

    protected void writeExtraTagged(TaggedWriter writer) throws IOException {
    }
}
