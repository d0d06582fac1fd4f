/*
 * Mutable holder of four points. Setters store the given PointF itself rather than a copy, so
 * later changes to that object show in the segment.
 */
package com.aspose.diagram.support;

/**
 * A cubic Bezier piece: start point, two control points, end point.
 */
public class BezierSegment {

    private PointF startPoint;
    private PointF controlPoint1;
    private PointF controlPoint2;
    private PointF endPoint;

    public PointF getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(PointF value) {
        startPoint = value;
    }

    public void setControlPoint1(PointF value) {
        controlPoint1 = value;
    }

    public void setControlPoint2(PointF value) {
        controlPoint2 = value;
    }

    public PointF getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(PointF value) {
        endPoint = value;
    }
}
