/*
 * Describes a linear gradient fill tied to the GradientOwner given at construction. It holds start
 * and end colors, a transform matrix, angle, identifier, flip and scale flags and an entry list.
 * The constructor passes 3 to GradientBase, then sets the transform and both colors through their
 * setters.
 */
package com.aspose.diagram.rendering.support;

import com.aspose.diagram.support.DrawingColor;
import com.aspose.diagram.support.Matrix;

import java.util.ArrayList;

public class LinearGradient extends GradientBase
{
	private double angle;
	private long identifier;
	private DrawingColor endColor;
	private boolean rotateWithShape;
	private boolean scaled = false;
	private boolean flipped = false;
	/**
	 * Untyped list returned as-is by getEntries, so callers add to or change this same list.
	 */
	private ArrayList entries = new ArrayList();
	/**
	 * Starts as identity but the constructor replaces it with the matrix argument, which
	 * setTransform stores without a null check.
	 */
	private Matrix transform = Matrix.createIdentity();
	private DrawingColor startColor;
	private GradientOwner owner;

	public LinearGradient(GradientOwner owner, Matrix matrix, DrawingColor startColor, DrawingColor endColor)
	{
		super(3);
		this.owner = owner;
		setTransform(matrix);
		// Both colors go through setters, so a null start or end color throws
		// IllegalArgumentException.
		setStartColor(startColor);
		setEndColor(endColor);
	}

	public Matrix getTransform()
	{
		return transform;
	}

	public void setTransform(Matrix value)
	{
		transform = value;
	}

	public DrawingColor getStartColor()
	{
		return startColor;
	}

	public void setStartColor(DrawingColor value)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("value");
		}
		startColor = value;
	}

	public DrawingColor getEndColor()
	{
		return endColor;
	}

	public void setEndColor(DrawingColor value)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("value");
		}
		endColor = value;
	}

	public boolean isRotateWithShape()
	{
		return rotateWithShape;
	}

	public boolean isScaled()
	{
		return scaled;
	}

	public void setScaled(boolean value)
	{
		scaled = value;
	}

	public boolean isFlipped()
	{
		return flipped;
	}

	public void setFlipped(boolean value)
	{
		flipped = value;
	}

	public ArrayList getEntries()
	{
		return entries;
	}

	public GradientOwner getOwner()
	{
		return owner;
	}

	public double getAngle()
	{
		return angle;
	}

	public void setAngle(double value)
	{
		angle = value;
	}

	public long getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(long value)
	{
		identifier = value;
	}
}
