/*
 * Holds one piece of page text and its rectangle; the constructor sets every field once and
 * nothing changes them afterwards.
 */
package com.welvitro.index;

/**
 * One piece of text on a rendered page and the rectangle it covers, in pixels of the page image
 * (x, y is the top left corner).
 */
public class TextRect
{
	private final String text;
	private final float x;
	private final float y;
	private final float width;
	private final float height;

	public TextRect( String text, float x, float y, float width, float height )
	{
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
