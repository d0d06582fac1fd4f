/*
 * Holds a 2D float point with a pin number and id, and derives new points by offsetting, scaling
 * or clamping. Each of those operations builds its result from x and y only, so the new Coordinate
 * does not carry over the pin number or id.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage;

import com.google.common.base.Objects;
import com.welvitro.annotations.Immutable;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;

@Immutable
public class Coordinate
{
	private final float x, y;

	private int pinNumber;

	private int id;

	public Coordinate(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public Coordinate(CoordinateLocator coordinateLocator)
	{
		this.x = coordinateLocator.getX();
		this.y = coordinateLocator.getY();
		this.pinNumber = coordinateLocator.getPinNumber();
		this.id = coordinateLocator.getId();
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}
	
	public int getPinNumber()
	{
		return pinNumber;
	}
	
	public void setPinNumber(int pinNumber)
	{
		this.pinNumber = pinNumber;
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}

	public Coordinate offset(float xOffset, float yOffset)
	{
		return new Coordinate(x + xOffset, y + yOffset);
	}

	public Coordinate scale(float scale)
	{
		return scale(scale, scale);
	}

	public Coordinate scale(float xFactor, float yFactor)
	{
		assert xFactor > 0;
		assert yFactor > 0;
		return new Coordinate(xFactor * x, yFactor * y);
	}

	/**
	 * Clamps each axis into its [min, max] range on its own. For example, (5, -2) with min (0, 0)
	 * and max (4, 4) gives (4, 0). The asserts require min to be no greater than max on either
	 * axis.
	 */
	public Coordinate constrain(Coordinate min, Coordinate max)
	{
		assert min.getX() <= max.getX();
		assert min.getY() <= max.getY();
		return new Coordinate(Math.min(Math.max(getX(), min.getX()), max.getX()),
				Math.min(Math.max(getY(), min.getY()), max.getY()));
	}

	/**
	 * Hash and equality use only x and y, so two coordinates that differ only in pin number or id
	 * are equal.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hashCode(x, y);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Coordinate
				&& ((Coordinate) obj).getX() == x && ((Coordinate) obj).getY() == y;
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ")";
	}
}
