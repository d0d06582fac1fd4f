/*
 * Turns a stored id into a locator text for a document position, loading a PageCoordinate or a
 * SpreadsheetCell through the Engine and falling back to a fixed text when none is found.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.PageCoordinate;
import com.welvitro.ccollab.datamodel.SpreadsheetCell;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;

public class PositionUtils
{
	public static String getCoordinateLocator(Engine engine, int lineNumber)
	{
		PageCoordinate pc = engine.loadEngineObjectById(PageCoordinate.class, lineNumber);
		if (pc != null)
		{
			CoordinateLocator coordinateLocator = new CoordinateLocator(pc.getPage(), pc.getX(), pc.getY(), pc.getPinNumber());
			return coordinateLocator.toString();
		}
		// With no coordinate loaded, the first page's origin is returned instead of null.
		return "Page 1[0,0]";
	}

	public static String getCellLocator(Engine engine, int lineNumber)
	{
		SpreadsheetCell cell = engine.loadEngineObjectById(SpreadsheetCell.class, lineNumber);
		if (cell != null)
		{
			CellLocator cellLocator = new CellLocator(cell.getSheet(), cell.getColumn(), cell.getRow());
			return cellLocator.toString();
		}
		// Same fallback rule: a fixed sheet text rather than null.
		return "Sheet!A0";
	}
}
