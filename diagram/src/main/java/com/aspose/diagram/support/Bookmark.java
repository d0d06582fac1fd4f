/*
 * Stores an integer index and a text, both set once at construction.
 */
package com.aspose.diagram.support;

public class Bookmark {

    private int index;
    private String text;

    public Bookmark(int index, String text) {
        this.index = index;
        this.text = text;
    }
}
