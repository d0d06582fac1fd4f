/*
 * Selects the print-driver converter for versions whose file source is PRINTED and opens their
 * archive with PrintDriverBinaryFileConverter. It reports itself as not scalable.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.FileSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrintDriverBinaryFileConverterFactory implements IBinaryFileConverterFactory
{
	private static final Log LOG = LogFactory.getLog( PrintDriverBinaryFileConverterFactory.class );

	/**
	 * Returns null after logging when the archive cannot be found or opened, so callers must
	 * handle a null converter.
	 */
	public IBinaryFileConverter createConverter( File input, SystemGlobals.PageConverterFramework pageConverterFramework )
	{
		try
		{
			return new PrintDriverBinaryFileConverter( input );
		}
		catch( FileNotFoundException e )
		{
			LOG.error( "Could not find source file " + input.getName() );
		}
		catch( IOException ioe )
		{
			LOG.error( "Could not read source file " + input.getName(), ioe );
		}

		return null;
	}

	@Override
	public boolean isScalable()
	{
		return false;
	}

	@Override
	public String getConverterName()
	{
		return "collabPrint";
	}

	@Override
	public boolean apply( Version input )
	{
		return( FileSource.PRINTED.equals( input.getFileSource() ) );
	}
}
