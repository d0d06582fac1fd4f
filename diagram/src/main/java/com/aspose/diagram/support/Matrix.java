/*
 * Mutable six-float affine transform. Every operation ends in multiply, which writes the product
 * back into this matrix through set. translate, scale and rotate each build an elementary matrix
 * and, by default, prepend it, so the most recent call is the first to act on a point.
 * transformPoints then applies the result to PointF objects in place.
 */
package com.aspose.diagram.support;

/**
 * A 2-D affine transform in the row-vector form: a point (x, y) maps to
 * (x * m11 + y * m21 + dx, x * m12 + y * m22 + dy). The operations put the new transform before
 * the current one (it applies first) unless told to append it.
 */
public class Matrix {

    /**
     * Order value that applies the new transform after the current one.
     */
    public static final int APPEND = 1;

    private float m11;
    private float m12;
    private float m21;
    private float m22;
    private float dx;
    private float dy;

    public Matrix() {
        this(1, 0, 0, 1, 0, 0);
    }

    public Matrix(float m11, float m12, float m21, float m22, float dx, float dy) {
        this.m11 = m11;
        this.m12 = m12;
        this.m21 = m21;
        this.m22 = m22;
        this.dx = dx;
        this.dy = dy;
    }

    public static Matrix createIdentity() {
        return new Matrix();
    }

    public float getM11() {
        return m11;
    }

    public float getM12() {
        return m12;
    }

    public float getM21() {
        return m21;
    }

    public float getM22() {
        return m22;
    }

    public float getDx() {
        return dx;
    }

    public float getDy() {
        return dy;
    }

    public float getOffsetX() {
        return dx;
    }

    public float getOffsetY() {
        return dy;
    }

    public float[] getElements() {
        // Elements come in constructor order in a new array, so changing the array leaves the
        // matrix as it was.
        return new float[] {m11, m12, m21, m22, dx, dy};
    }

    public void multiply(Matrix matrix) {
        multiply(matrix, 0);
    }

    /**
     * Combines with the matrix: before the current transform, or after it for APPEND.
     */
    public void multiply(Matrix matrix, int order) {
        // The default order 0 gives set(matrix, this), so the new matrix acts first. Example:
        // translate(10, 0) then scale(2, 2) maps (1, 0) to (2, 0) by the scale, then to (12, 0) by
        // the translation.
        if (order == APPEND) {
            set(this, matrix);
        } else {
            set(matrix, this);
        }
    }

    public void translate(float offsetX, float offsetY) {
        multiply(new Matrix(1, 0, 0, 1, offsetX, offsetY));
    }

    public void scale(float scaleX, float scaleY) {
        multiply(new Matrix(scaleX, 0, 0, scaleY, 0, 0));
    }

    /**
     * Rotates by the angle in degrees (clockwise when y grows downwards).
     */
    public void rotate(float angle) {
        double radians = Math.toRadians(angle);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // In row form (x, y) becomes (x cos - y sin, x sin + y cos). At 90 degrees, (1, 0) maps to
        // about (0, 1), since the float cosine is not exactly zero.
        multiply(new Matrix(cos, sin, -sin, cos, 0, 0));
    }

    /**
     * Rotates by the angle in degrees about the point.
     */
    public void rotateAt(float angle, PointF point) {
        // Since each call prepends, the last translate acts first: it moves the point to the
        // origin, the rotation turns about it, and the first translate moves it back.
        translate(point.getX(), point.getY());
        rotate(angle);
        translate(-point.getX(), -point.getY());
    }

    /**
     * Maps each point in place.
     */
    public void transformPoints(PointF[] points) {
        for (PointF p : points) {
            // Both coordinates are read first so that the new y is computed from the old x, not
            // from the one just written.
            float x = p.getX();
            float y = p.getY();
            p.setX(x * m11 + y * m21 + dx);
            p.setY(x * m12 + y * m22 + dy);
        }
    }

    // this = a x b: a applies first, then b.
    private void set(Matrix a, Matrix b) {
        // All six results are computed into locals before any field is written, because a or b may
        // be this matrix and early writes would corrupt the later terms.
        float r11 = a.m11 * b.m11 + a.m12 * b.m21;
        float r12 = a.m11 * b.m12 + a.m12 * b.m22;
        float r21 = a.m21 * b.m11 + a.m22 * b.m21;
        float r22 = a.m21 * b.m12 + a.m22 * b.m22;
        // The offset row of a passes through b's linear part, and then b's offset is added.
        float rdx = a.dx * b.m11 + a.dy * b.m21 + b.dx;
        float rdy = a.dx * b.m12 + a.dy * b.m22 + b.dy;
        m11 = r11;
        m12 = r12;
        m21 = r21;
        m22 = r22;
        dx = rdx;
        dy = rdy;
    }
}
