/*
 * Keeps a gradient's angle, offset and stop arrays, and passes a subclass-chosen type code up to
 * IntHolder, such as 3 from LinearGradient.
 */
package com.aspose.diagram.rendering.support;

import com.aspose.diagram.support.IntHolder;

/**
 * Arrays are stored and returned by reference, so caller edits show through.
 */
public abstract class GradientBase extends IntHolder
{
	private float[] angles;
	private float[] offsets;
	private GradientStop[] stops;

	/**
	 * Nothing checks the code, and each array field stays null until its setter is called.
	 */
	protected GradientBase(int type)
	{
		super(type);
	}

	public GradientStop[] getStops()
	{
		return stops;
	}

	public void setStops(GradientStop[] value)
	{
		stops = value;
	}

	public float[] getOffsets()
	{
		return offsets;
	}

	public void setOffsets(float[] value)
	{
		offsets = value;
	}

	public float[] getAngles()
	{
		return angles;
	}

	public void setAngles(float[] value)
	{
		angles = value;
	}
}
