/*
 * Marks a place on a page as a pushpin and sorts it among the other locators. Equality and
 * ordering use only page, x and y, so a pin from a click (number 0, no id) matches the numbered
 * pin the server holds at that spot. Sorting is by page, then row, then column.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * A pushpin on a page of a document or image: the page, the point on it, and the number of the pin
 * shown to the users. A place holds one pin per version (the server numbers a new one, which a click
 * leaves at 0), so neither the number nor the id (the pin's conversation, once there is one) takes
 * part in comparing locators.
 */
public class CoordinateLocator implements ILocator
{
	private static final long serialVersionUID = 1L;

	private int page;
	private int x;
	private int y;
	private int pinNumber;
	/**
	 * Zero until setId is called.
	 */
	private int id;

	/** For GWT-RPC. */
	protected CoordinateLocator()
	{
	}

	public CoordinateLocator(int page, int x, int y, int pinNumber)
	{
		this.page = page;
		this.x = x;
		this.y = y;
		this.pinNumber = pinNumber;
	}

	public int getPage()
	{
		return page;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getPinNumber()
	{
		return pinNumber;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	@Override
	public LocatorType getType()
	{
		return LocatorType.COORDINATE;
	}

	/** Ordered by page, then top to bottom, then left to right. */
	@Override
	public int compareTo(ILocator other)
	{
		// Locators of different types are ordered by their LocatorType; only when both are
		// COORDINATE does the cast below run, so any other class reporting COORDINATE would throw
		// ClassCastException there.
		int result = getType().compareTo(other.getType());
		if (result != 0)
			return result;
		CoordinateLocator point = (CoordinateLocator) other;
		result = Integer.compare(page, point.page);
		if (result == 0)
			result = Integer.compare(y, point.y);
		if (result == 0)
			result = Integer.compare(x, point.x);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CoordinateLocator))
			return false;
		CoordinateLocator point = (CoordinateLocator) obj;
		// pinNumber and id are left out, matching compareTo, so equal locators also compare as 0.
		return page == point.page && x == point.x && y == point.y;
	}

	@Override
	public int hashCode()
	{
		// Page 1, x 2, y 3 gives (31 + 2) * 31 + 3 = 1026; overflow only wraps, which a hash
		// allows.
		return (page * 31 + x) * 31 + y;
	}

	@Override
	public String toString()
	{
		return "Page " + page + ", pin " + pinNumber;
	}
}
