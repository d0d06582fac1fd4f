/*
 * Adds a page and an x, y point to the version from OverallLocation; all three are ints and read
 * as 0 when never set.
 */
package com.welvitro.ccollab.service.api.v7001.data;

/**
 * A point on a page of a document or image version.
 */
public class CoordLocation extends OverallLocation
{
	private static final long serialVersionUID = 1L;

	private int page;
	private int x;
	private int y;

	public int getPage()
	{
		return page;
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}
}
