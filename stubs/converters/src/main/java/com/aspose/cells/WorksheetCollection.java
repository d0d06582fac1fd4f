package com.aspose.cells;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * Stand-in (stubs/converters) for the worksheet list of the commercial spreadsheet library: the
 * sheets of a POI workbook in their order.
 */
public class WorksheetCollection implements Iterable<Worksheet>
{
	private final List<Worksheet> worksheets = new ArrayList<>();

	WorksheetCollection( org.apache.poi.ss.usermodel.Workbook workbook )
	{
		for( Sheet sheet : workbook )
			worksheets.add( new Worksheet( sheet ) );
	}

	@Override
	public Iterator<Worksheet> iterator()
	{
		return worksheets.iterator();
	}

	/**
	 * The sheet with the name, ignoring case as spreadsheet programs do; null when there is none.
	 */
	public Worksheet get( String name )
	{
		for( Worksheet worksheet : worksheets )
		{
			if( worksheet.getName().equalsIgnoreCase( name ) )
				return worksheet;
		}
		return null;
	}

	/**
	 * The sheet at the zero-based index; null when there is none.
	 */
	public Worksheet get( int index )
	{
		return index >= 0 && index < worksheets.size() ? worksheets.get( index ) : null;
	}

	public int getCount()
	{
		return worksheets.size();
	}
}
