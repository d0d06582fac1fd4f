/*
 * Keeps a changeable rectangle as a corner and a size, and derives its edges from them, so
 * getRight and getBottom always follow setWidth and setHeight. intersect builds the overlap from
 * those edges, and isEmpty tells a zero-area result apart.
 */
package com.aspose.diagram.support;

/**
 * A rectangle by its top-left corner, width and height; y grows downwards, so the bottom is
 * y + height.
 */
public class RectangleF {

    private float x;
    private float y;
    private float width;
    private float height;

    public RectangleF() {
    }

    /**
     * Copies the point's and the size's values, so later changes to them leave this rectangle
     * alone.
     */
    public RectangleF(PointF location, SizeF size) {
        this(location.getX(), location.getY(), size.getWidth(), size.getHeight());
    }

    public RectangleF(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The overlap of two rectangles; an empty rectangle when they do not overlap.
     */
    public static RectangleF intersect(RectangleF a, RectangleF b) {
        // For a = (0, 0, 10, 10) and b = (5, 5, 10, 10): left is 5, right 10, top 5 and bottom 10,
        // giving (5, 5, 5, 5).
        float left = Math.max(a.getLeft(), b.getLeft());
        float right = Math.min(a.getRight(), b.getRight());
        float top = Math.max(a.getTop(), b.getTop());
        float bottom = Math.min(a.getBottom(), b.getBottom());
        // Equality is allowed, so rectangles that only touch at an edge give a zero-width or
        // zero-height result, which isEmpty reports as empty.
        if (right >= left && bottom >= top) {
            return new RectangleF(left, top, right - left, bottom - top);
        }
        return new RectangleF();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    public float getLeft() {
        return x;
    }

    public float getTop() {
        return y;
    }

    public float getRight() {
        return x + width;
    }

    public float getBottom() {
        return y + height;
    }

    /**
     * A new point each call, so changing it does not move this rectangle; getSize behaves the same
     * way.
     */
    public PointF getLocation() {
        return new PointF(x, y);
    }

    public SizeF getSize() {
        return new SizeF(width, height);
    }

    /**
     * True when the width or the height is not positive.
     */
    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }
}
