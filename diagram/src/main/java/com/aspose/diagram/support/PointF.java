/*
 * Holds a changeable point with float coordinates. The no-argument constructor and empty() both
 * give (0, 0), because float fields start at zero.
 */
package com.aspose.diagram.support;

/**
 * A point with float coordinates.
 */
public class PointF {

    private float x;
    private float y;

    public PointF() {
    }

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static PointF empty() {
        return new PointF();
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }
}
