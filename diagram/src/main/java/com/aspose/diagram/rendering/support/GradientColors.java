/*
 * Holds a gradient's mode and its start and end colors, passing 1 to the IntHolder base.
 */
package com.aspose.diagram.rendering.support;

import com.aspose.diagram.support.DrawingColor;
import com.aspose.diagram.support.IntHolder;

public class GradientColors extends IntHolder
{
	private DrawingColor start;
	private DrawingColor end;
	private int mode;

	/**
	 * Arguments come in end-then-start order, and a null end or start makes its setter throw
	 * IllegalArgumentException, so construction fails.
	 */
	public GradientColors(int mode, DrawingColor end, DrawingColor start)
	{
		super(1);
		setMode(mode);
		setEnd(end);
		setStart(start);
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int value)
	{
		mode = value;
	}

	public DrawingColor getEnd()
	{
		return end;
	}

	public void setEnd(DrawingColor value)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("value");
		}
		end = value;
	}

	public DrawingColor getStart()
	{
		return start;
	}

	public void setStart(DrawingColor value)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("value");
		}
		start = value;
	}
}
