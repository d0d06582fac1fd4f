/*
 * Computes geometry from each object's origin and TransProps. GenTransform builds the affine map,
 * and getBounds pushes an object's outline points through it and folds them into a box with union.
 * calcBlockBounds applies this to a block's children recursively and stores the result in
 * MinPt/MaxPt. Because getBounds reads those values, a block must be bounded before the block
 * itself is measured. Ellipse and pie outlines are produced as centred point arrays in the
 * object's own coordinates.
 */
package inform.agent.schemes;

import java.awt.geom.AffineTransform;

/**
 * Geometry of a scheme: the transform of each object into its parent's coordinates, outlines of
 * ellipses and pies, and the bounds of blocks.
 */
public class SchemeEngine {
    private final Scheme scheme;

    public SchemeEngine(Scheme scheme) {
        this.scheme = scheme;
    }

    /**
     * Links every object in a block to its block and computes the bounds of all blocks.
     */
    public void InitTmpProps() {
        // Only top-level shapes are visited here. Nested blocks are reached through the recursion
        // in calcBlockBounds, and primitives are bounded by SchemeParser.
        for (SchemeObject obj : scheme.SortShapes) {
            if (obj.BG instanceof GraphicBlock) {
                calcBlockBounds((GraphicBlock) obj.BG);
            }
        }
    }

    /**
     * Sets MinPt/MaxPt of the block (and of the blocks in it) to the bounds of its objects in the
     * block's coordinates, and makes the block the parent of its objects.
     */
    public void calcBlockBounds(GraphicBlock block) {
        double[] box = null;
        for (BaseGraphic child : block.Objects) {
            child.ParentGB = block;
            // Child blocks are bounded first, because getBounds of a block reads its MinPt/MaxPt.
            if (child instanceof GraphicBlock) {
                calcBlockBounds((GraphicBlock) child);
            }
            box = union(box, getBounds(child));
        }
        // A block with no measurable children keeps its earlier MinPt/MaxPt.
        if (box != null) {
            block.MinPtX = box[0];
            block.MinPtY = box[1];
            block.MaxPtX = box[2];
            block.MaxPtY = box[3];
        }
    }

    /**
     * The bounds (minX, minY, maxX, maxY) of the object in its parent's coordinates, or null
     * for an object without an outline.
     */
    static double[] getBounds(BaseGraphic g) {
        double[] pts;
        if (g instanceof Rectangle) {
            pts = ((Rectangle) g).getRectPoints();
        } else if (g instanceof Polyline) {
            pts = ((Polyline) g).Points;
        } else if (g instanceof GraphicBlock && !((GraphicBlock) g).Objects.isEmpty()) {
            GraphicBlock b = (GraphicBlock) g;
            // These are the four corners (min,min), (max,max), (min,max) and (max,min). All four
            // are needed because rotation or skew can move any corner to the edge of the box.
            pts = new double[] {b.MinPtX, b.MinPtY, b.MaxPtX, b.MaxPtY, b.MinPtX, b.MaxPtY, b.MaxPtX, b.MinPtY};
        } else {
            return null;
        }
        // Less than one full point means there is no outline; an odd final value is ignored by the
        // loop below.
        if (pts == null || pts.length < 2) {
            return null;
        }
        // Points are transformed first and the box is taken afterwards. Example: corners (0,0) and
        // (10,4) rotated 90° with origin (0,0) give x from -4 to 0 and y from 0 to 10.
        double[] t = MulPointsTM(GenTransform(g), pts);
        double[] box = {t[0], t[1], t[0], t[1]};
        for (int i = 2; i + 1 < t.length; i += 2) {
            box = union(box, new double[] {t[i], t[i + 1], t[i], t[i + 1]});
        }
        return box;
    }

    static double[] union(double[] a, double[] b) {
        if (a == null || b == null) {
            // null stands for "no box yet", so a fold can start from null and pass over objects
            // without an outline.
            return a == null ? b : a;
        }
        return new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    /**
     * Maps the object's own coordinates into its parent's: shift by the centre offset, scale,
     * skew (degrees), rotate (degrees, clockwise on the Y-down page), then move to the origin.
     */
    public static AffineTransform GenTransform(BaseGraphic g) {
        // Each AffineTransform call multiplies on the right, so the steps are appended in the
        // reverse of the order in which they act on a point.
        AffineTransform m = AffineTransform.getTranslateInstance(g.OrgX, g.OrgY);
        BaseGraphic.Transformation t = g.TransProps;
        if (t != null) {
            m.rotate(Math.toRadians(t.Angle));
            // Skew angles become shear factors through tan, so a skew near 90° gives a very large
            // factor.
            m.shear(Math.tan(Math.toRadians(t.SkewX)), Math.tan(Math.toRadians(t.SkewY)));
            m.scale(t.ScaleX, t.ScaleY);
            m.translate(t.CenterX, t.CenterY);
        }
        return m;
    }

    /**
     * The transform of a rectangle as its six matrix values (m00, m10, m01, m11, m02, m12).
     */
    public static double[] GenTransform(Rectangle r) {
        double[] matrix = new double[6];
        // getMatrix fills the array in the same order that the AffineTransform array constructor
        // used by MulPointsTM reads it.
        GenTransform((BaseGraphic) r).getMatrix(matrix);
        return matrix;
    }

    public static double[] MulPointsTM(AffineTransform m, double[] points) {
        double[] result = new double[points.length];
        // Transforms points.length / 2 pairs; with an odd length the last slot stays 0.
        m.transform(points, 0, result, 0, points.length / 2);
        return result;
    }

    public static double[] MulPointsTM(double[] matrix, double[] points) {
        return MulPointsTM(new AffineTransform(matrix), points);
    }

    /**
     * The angle brought into [0, 360).
     */
    public static double NormAngle(double angle) {
        double a = angle % 360;
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90, which becomes 270; 720
        // gives 0.
        return a < 0 ? a + 360 : a;
    }

    /**
     * The outline of an ellipse with the given axes as a polygon of slices points.
     */
    public static double[] SidesToEllipse(double sideX, double sideY, int slices) {
        // The last angle stops one step short of 360 so that the first point is not repeated. For
        // example, 4 slices give 0, 90, 180 and 270 degrees.
        return arc(sideX, sideY, slices, 0, 360 - 360.0 / slices);
    }

    /**
     * The outline of a pie from startAngle to endAngle (degrees) through slices points of the arc;
     * a sector (pieType 1) ends in the centre, an arc (0) and a chord (2) end on the arc.
     */
    public static double[] SidesToPie(double sideX, double sideY, int slices, byte pieType, double startAngle, double endAngle) {
        // The end is measured forward from the start. Start 300 and end 30 give 300 +
        // NormAngle(-270) = 390, a 90-degree arc across 0. Equal angles give a zero-length arc.
        double[] arc = arc(sideX, sideY, slices, startAngle, NormAngle(endAngle - startAngle) + startAngle);
        if (pieType != 1) {
            return arc;
        }
        // The two extra values stay 0, which adds the centre (0, 0) as the last point.
        double[] sector = new double[arc.length + 2];
        System.arraycopy(arc, 0, sector, 0, arc.length);
        return sector;
    }

    private static double[] arc(double sideX, double sideY, int count, double from, double to) {
        double[] pts = new double[2 * count];
        for (int i = 0; i < count; i++) {
            // Points are spread evenly over from..to, both ends included. Math.max prevents a
            // division by zero for a single point, and count 0 gives an empty array. Half of sideX
            // and half of sideY serve as the radii.
            double a = Math.toRadians(from + (to - from) * i / Math.max(1, count - 1));
            pts[2 * i] = sideX / 2 * Math.cos(a);
            pts[2 * i + 1] = sideY / 2 * Math.sin(a);
        }
        return pts;
    }
}
