/*
 * Converts presentation files to temporary PDFs with Aspose.Slides, feeding the base factory's
 * retry and page rendering. A static block loads the license from a classpath resource at class
 * load. If that fails, the error is logged, license is left null, and conversions are still
 * attempted. Each conversion includes hidden slides and sends rendering warnings to a callback
 * that logs each distinct message once.
 */
package com.welvitro.ccollab.binary;

import com.aspose.slides.IWarningCallback;
import com.aspose.slides.IWarningInfo;
import com.aspose.slides.License;
import com.aspose.slides.PdfOptions;
import com.aspose.slides.Presentation;
import com.aspose.slides.WarningType;
import com.google.common.collect.Sets;
import com.welvitro.util.ConstantNameLookup;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsposePowerPointPdfConverterFactory extends AbstractDocumentConverterFactory implements IBinaryFileConverterFactory
{

	static License license = null;

	private static final Log LOG = LogFactory.getLog(AsposeViaPdfboxDocxConverterFactory.class);
	private static final String LICENSE_FILE_NAME = "Aspose.Slides.Java.lic";
	private static final String ERROR_LOAD_LICENSE_FILE = "Failed to load Aspose conversion license";
	/**
	 * Turns the numeric warning type codes into constant names for log messages.
	 */
	private static final ConstantNameLookup WARNING_TYPE_NAME_LOOKUP = new ConstantNameLookup(WarningType.class);
	/**
	 * Listed in lowercase; apply compares them ignoring case.
	 */
	private static final String[] SUPPORTED_EXTENSIONS = {"odp", "pot", "potm", "potx", "pps", "ppsm", "ppsx", "ppt", "pptm", "pptx"};

	@Override
	protected String[] getSupportedExtensions()
	{
		return SUPPORTED_EXTENSIONS;
	}

	static
	{
		// A name without a leading slash resolves relative to this class's package. Any exception
		// during loading, including a missing resource, is only logged.
		try (InputStream licenseStream = AsposePowerPointPdfConverterFactory.class.getResourceAsStream(LICENSE_FILE_NAME))
		{
			license = new License();
			license.setLicense(licenseStream);
			LOG.debug(license);
		}
		catch (Exception e)
		{
			LOG.warn(ERROR_LOAD_LICENSE_FILE, e);
			license = null;
		}
	}

	@Override
	protected File convertToTempPdf(File inputFile, File converted) throws Exception
	{
		String sourcePath = inputFile.getAbsolutePath();
		// Created outside the try block, so a constructor failure propagates directly, and dispose
		// only runs on a presentation that exists.
		Presentation pres = new Presentation(sourcePath);
		try
		{
			PdfOptions pdfOptions = new PdfOptions();
			pdfOptions.setWarningCallback(new WarningCallback());
			// Hidden slides are included, so the PDF has a page for every slide.
			pdfOptions.setShowHiddenSlides(true);

			// Save the document to disk in PDF format
			pres.save(converted.getAbsolutePath(), 1, pdfOptions);
		}
		catch (Exception e)
		{
			// Wrapped in a plain Exception, which the base class retry loop catches like any other
			// failure.
			throw new Exception(e);
		}
		finally
		{
			pres.dispose();
		}
		return converted;
	}

	/**
	 * A new instance is made for each conversion, so duplicates are suppressed per document, not
	 * across documents.
	 */
	private static final class WarningCallback implements IWarningCallback
	{

		/**
		 * Created on the first warning.
		 */
		private Set<String> loggedWarnings;

		public int warning(IWarningInfo warningInfo)
		{

			int type = warningInfo.getWarningType();
			String description = warningInfo.getDescription();

			String typeName = WARNING_TYPE_NAME_LOOKUP.getConstantName(type);

			String message = "Warning rendering document\n" + "Type: " + typeName + "\n" + "Description: " + description;

			if (loggedWarnings == null)
			{
				loggedWarnings = Sets.newHashSet();
			}

			// Each distinct warning is logged only once
			if (!loggedWarnings.add(message))
			{
				return 0;
			}

			LOG.warn(message);
			// 0 lets the save go on; 1 would abort it.
			return 0;
		}

	}


}
