/*
 * Pairs a color with a float position along a gradient; the position can change later, the color
 * cannot.
 */
package com.aspose.diagram.rendering.support;

import com.aspose.diagram.support.DrawingColor;

public class GradientStop
{
	/**
	 * The default is always replaced by the constructor, even with null.
	 */
	private DrawingColor color = DrawingColor.TRANSPARENT;
	private float position;

	public GradientStop(DrawingColor color, float position)
	{
		this.color = color;
		this.position = position;
	}

	public DrawingColor getColor()
	{
		return color;
	}

	public float getPosition()
	{
		return position;
	}

	/**
	 * Returns the same field as getPosition, under a second name.
	 */
	public float getOffset()
	{
		return position;
	}

	public void setPosition(float value)
	{
		position = value;
	}
}
