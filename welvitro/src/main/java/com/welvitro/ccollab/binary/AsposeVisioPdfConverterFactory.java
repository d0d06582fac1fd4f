/*
 * Converts Visio drawings, stencils and templates to PDF with Aspose.Diagram. It overrides the two
 * hooks of AbstractDocumentConverterFactory: the list of accepted extensions, and the conversion
 * of one input file into a given output file. The Aspose license is loaded once when the class
 * initializes.
 */
package com.welvitro.ccollab.binary;

import com.aspose.diagram.Diagram;
import com.aspose.diagram.License;
import com.aspose.diagram.WarningType;
import com.welvitro.util.ConstantNameLookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsposeVisioPdfConverterFactory extends AbstractDocumentConverterFactory implements IBinaryFileConverterFactory
{
	static License license;
	private static final Log LOG = LogFactory.getLog(AsposeViaPdfboxDocxConverterFactory.class);
	private static final String CONVERTER_NAME = "Aspose via PDFbox and Aspose Images";
	private static final String WARNING_EXCEPTION_OCCURRED_WILL_RETRY = "Exception caught while converting document to PDF. Will retry once more.";
	private static final String LICENSE_FILE_NAME = "Aspose.Diagram.Java.lic";
	private static final String ERROR_LOAD_LICENSE_FILE = "Failed to load Aspose conversion license";
	private static final String ERROR_CONVERTING_TO_PDF = "Exception caught while converting document to PDF";
	private static final ConstantNameLookup WARNING_TYPE_NAME_LOOKUP = new ConstantNameLookup(WarningType.class);

	private static final String[] SUPPORTED_EXTENSIONS = { "vdw", "vdx", "vsd", "vsdm", "vsdx", "vss", "vssm", "vssx", "vst", "vstm", "vstx", "vsx",
			"vtx" };

	/**
	 * A missing or rejected license resource is logged and leaves license null, and class
	 * initialization still completes.
	 */
	static
	{
		license = null;
		try
		{
			try (InputStream licenseStream = AsposeVisioPdfConverterFactory.class.getResourceAsStream(LICENSE_FILE_NAME))
			{
				license = new com.aspose.diagram.License();
				license.setLicense(licenseStream);
				LOG.debug(license);
			}
		}
		catch (Exception e)
		{
			LOG.warn(ERROR_LOAD_LICENSE_FILE, e);
			license = null;
		}
	}

	@Override
	protected String[] getSupportedExtensions()
	{
		return SUPPORTED_EXTENSIONS;
	}

	@Override
	protected File convertToTempPdf(File inputFile, File converted) throws Exception
	{
		try
		{
			// The diagram is read from a stream on the input file and written straight to the path
			// of converted, which is also the return value.
			String sourcePath = inputFile.getAbsolutePath();
			InputStream stream = new FileInputStream(sourcePath);
			Diagram diagram = new Diagram(stream);
			// 8 is the PDF save format
			diagram.save(converted.getAbsolutePath(), 8);
			stream.close();
			return converted;
		}
		catch (Exception e)
		{
			// Any failure is rethrown as a plain Exception whose cause is the original exception.
			throw new Exception(e);
		}
	}
}
