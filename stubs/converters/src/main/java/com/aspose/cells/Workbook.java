package com.aspose.cells;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Stand-in (stubs/converters) for the workbook class of the commercial spreadsheet library, which
 * no registry serves: a workbook that Apache POI reads (xls, xlsx, xlsm and the like; not
 * OpenDocument).
 */
public class Workbook
{
	private final WorksheetCollection worksheets;

	public Workbook( String path ) throws IOException
	{
		this( WorkbookFactory.create( new File( path ), null, true ) );
	}

	public Workbook( InputStream stream ) throws IOException
	{
		this( WorkbookFactory.create( stream ) );
	}

	private Workbook( org.apache.poi.ss.usermodel.Workbook workbook )
	{
		worksheets = new WorksheetCollection( workbook );
	}

	public WorksheetCollection getWorksheets()
	{
		return worksheets;
	}
}
