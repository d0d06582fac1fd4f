/*
 * Selects the PDF converter for versions that were not printed and whose file extension is pdf,
 * and builds an Apache or Aspose page converter over the given file according to the configured
 * framework. It reports itself as scalable.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.ExtensionUtils;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.FileSource;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class PDFBinaryFileConverterFactory extends AbstractDocumentConverterFactory implements IBinaryFileConverterFactory
{
	private static final String CONVERTER_NAME = "PDFBox and Aspose Images";

	/**
	 * Neither this method nor convertToTempPdf is backed here; calling either throws
	 * UnsupportedOperationException.
	 */
	@Override
	protected String[] getSupportedExtensions()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected File convertToTempPdf( File inputFile, File converted ) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public boolean apply( Version input )
	{
		// Case-insensitive, so "REPORT.PDF" matches as well as "report.pdf".
		return( !input.getFileSource().equals( FileSource.PRINTED ) ) && ExtensionUtils.getPdf().equalsIgnoreCase( FilenameUtils.getExtension( input.getFilePath() ) );
	}

	@Override
	public IBinaryFileConverter createConverter( File inputFile, SystemGlobals.PageConverterFramework pageConverterFramework )
	{
		// Any framework value other than APACHE, null included, gets the Aspose converter.
		if( pageConverterFramework == SystemGlobals.PageConverterFramework.APACHE )
		{
			return new ApachePageDocumentFileConverter( inputFile ) {
				@Override
				protected File getPDFFile() throws BinaryFileConversionException
				{
					return inputFile;
				}
			};
		}
		else
		{
			return new AsposePageDocumentFileConverter( inputFile ) {
				@Override
				protected File getPDFFile() throws BinaryFileConversionException
				{
					return inputFile;
				}
			};
		}
	}

	@Override
	public String getConverterName()
	{
		return CONVERTER_NAME;
	}

	@Override
	public boolean isScalable()
	{
		return true;
	}
}
