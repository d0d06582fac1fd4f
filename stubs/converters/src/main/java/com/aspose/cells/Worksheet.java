package com.aspose.cells;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * Stand-in (stubs/converters) for a worksheet of the commercial spreadsheet library: a POI sheet.
 */
public class Worksheet
{
	private final Sheet sheet;
	private final Cells cells;

	Worksheet( Sheet sheet )
	{
		this.sheet = sheet;
		this.cells = new Cells( sheet );
	}

	public String getName()
	{
		return sheet.getSheetName();
	}

	public Cells getCells()
	{
		return cells;
	}
}
