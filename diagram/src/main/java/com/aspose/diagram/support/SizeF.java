/*
 * Holds a width and a height that no method changes after construction; empty() gives a new 0 by 0
 * size.
 */
package com.aspose.diagram.support;

/**
 * A width and a height in floats.
 */
public class SizeF {

    private float width;
    private float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static SizeF empty() {
        return new SizeF(0, 0);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
