package com.aspose.cells;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in (stubs/converters) for the licence class of the commercial spreadsheet library, which
 * no registry serves. The replacement does its work with Apache POI and needs no licence; no licence
 * file is made or shipped. Like the library, it refuses a missing licence file, and it refuses any
 * given file too, since it can check none: the callers then go on without a licence.
 */
public class License
{
	public void setLicense( InputStream licenseStream ) throws IOException
	{
		if( licenseStream == null )
			throw new IllegalArgumentException( "No licence file was found" );
		throw new IOException( "The replacement spreadsheet reader accepts no licence file" );
	}
}
