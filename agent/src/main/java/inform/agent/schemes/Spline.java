/*
 * Marks a Polyline as a Bezier spline, with shape type 211 and the polyline's tags unchanged.
 */
package inform.agent.schemes;

/**
 * An open curve of cubic Bezier segments: a start point, then three points per segment.
 */
public class Spline extends Polyline {

    @Override
    public int shapeType() {
        return 211;
    }
}
