/*
 * Builds page converters for office-style documents. apply accepts a version whose file source is
 * not PRINTED and whose extension matches the subclass list, ignoring case. createConverter then
 * picks a PDFBox or an Aspose page renderer. Each converter first turns the input into a temporary
 * PDF through the subclass's convertToTempPdf, making up to RETRY_NUMBER attempts, caches that PDF
 * and deletes it on close. Pages are rendered to JPEG at DPI. A page that fails is recorded and
 * replaced by an error image, and the failed page numbers are written as a warning when rendering
 * finishes.
 */
package com.welvitro.ccollab.binary;

import com.aspose.pdf.Document;
import com.aspose.pdf.MemoryCleaner;
import com.aspose.pdf.Page;
import com.aspose.pdf.devices.JpegDevice;
import com.aspose.pdf.devices.Resolution;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.warning.BinaryConversionWarnings;
import com.welvitro.util.PathUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

public abstract class AbstractDocumentConverterFactory implements IBinaryFileConverterFactory
{

	private static final Log LOG = LogFactory.getLog(AbstractDocumentConverterFactory.class);
	/**
	 * Read once at class load from the system property, defaulting to RGB. Enum.valueOf needs the
	 * exact constant name and throws on any other value, which fails class initialisation. Only
	 * the PDFBox renderer uses this value.
	 */
	protected static final ImageType IMAGE_TYPE = ImageType
			.valueOf(System.getProperty("com.welvitro.diff.image.type", ImageType.RGB.name()));
	private static final String CONVERTER_NAME = "Aspose via PDFbox and Aspose Images";
	/**
	 * Counts total attempts, not extra ones: the attempts run with retry at 1, 2 and 3.
	 */
	private static final int RETRY_NUMBER = 3;

	protected abstract String[] getSupportedExtensions();

	protected abstract File convertToTempPdf(File inputFile, File converted) throws Exception;


	@Override
	public boolean apply(Version input)
	{

		// Printed files are never handled here, whatever their extension.
		if (input.getFileSource().equals(FileSource.PRINTED))
		{
			return false;
		}
		// The extension comes without the dot, so "deck.PPTX" gives "PPTX", which matches "pptx"
		// below.
		String extension = FilenameUtils.getExtension(input.getFilePath());
		for (String supportedExtension : getSupportedExtensions())
		{
			if (supportedExtension.equalsIgnoreCase(extension))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String getConverterName()
	{
		return CONVERTER_NAME;
	}

	@Override
	public IBinaryFileConverter createConverter(File inputFile, SystemGlobals.PageConverterFramework pageConverterFramework)
	{

		// Any value other than APACHE, null included, selects the Aspose renderer.
		return pageConverterFramework == SystemGlobals.PageConverterFramework.APACHE ?
				new ApachePageDocumentFileConverter(inputFile) : new AsposePageDocumentFileConverter(inputFile);
	}

	@Override
	public boolean isScalable()
	{
		return true;
	}

	/**
	 * Produces the temporary PDF lazily on the first getPDFFile call and caches it. After a failed
	 * conversion, hasException stays set and later calls return null without trying again.
	 */
	abstract class DocumentFileConverter extends PDFBinaryFileConverter
	{
		private static final String WARNING_EXCEPTION_OCCURRED = "Exception caught while converting document to PDF " + "for input file, have done " +
				RETRY_NUMBER + " retries! ";
		private File pdfFile;
		/**
		 * Holds the temp file of the latest attempt, so a failed attempt can delete it.
		 */
		File converted;
		private boolean hasException = false;
		private String sourcePath;

		private DocumentFileConverter(File inputFile)
		{
			super(inputFile);
		}

		/**
		 * Convert the input file to a temporary PDF file and return it.
		 */
		private File convertToPdf() throws Exception
		{
			// Kept in a field so the final retry error can name the input.
			sourcePath = inputFile.getAbsolutePath();
			converted = PathUtils.createTempFilePdf();
			// A missing temp file is logged and returned as null instead of thrown, so the retry
			// loop does not count it as a failure.
			if (converted == null)
			{
				LOG.error("Exception caught while generating the temp file for  " + sourcePath);
				return null;
			}
			LOG.info("Generate the temp pdf file " + converted.getAbsolutePath() + " for input file " + sourcePath);
			try
			{
				// The subclass may return the file it was given or another one; whatever it
				// returns replaces converted.
				converted = convertToTempPdf(inputFile, converted);
			}
			catch (Exception e)
			{
				throw e;
			}
			return converted;
		}

		/**
		 * Make 3 retries in case of failure.
		 *
		 * @return the converted file
		 * @throws Exception after 3 retries
		 */
		private File convertWithRetry() throws Exception
		{
			// Example: attempt 1 throws, so retry becomes 2 and its temp file is deleted; attempt
			// 2 succeeds and the loop breaks. Three failures push retry to 4, and the last
			// exception is rethrown.
			int retry = 1;
			while (retry <= RETRY_NUMBER)
			{
				try
				{
					hasException = false;
					converted = convertToPdf();
				}
				catch (Exception e)
				{
					retry++;
					// Removes the temp file created in this attempt, so failed attempts leave
					// nothing behind.
					deleteFile(converted);
					hasException = true;
					if (retry > RETRY_NUMBER)
					{
						LOG.error(WARNING_EXCEPTION_OCCURRED + sourcePath, e);
						throw e;
					}
				}
				if (!hasException)
				{
					LOG.info("Successfully convert inputFile " + sourcePath + " to " + converted.getAbsolutePath());
					break;
				}
			}

			return !hasException ? converted : null;
		}

		@Override
		protected File getPDFFile() throws BinaryFileConversionException
		{
			if (hasException)
			{
				return null;
			}
			// The PDF is converted again if the cached file has vanished from disk.
			if (pdfFile == null || !pdfFile.exists())
			{
				try
				{
					pdfFile = convertWithRetry();
				}
				catch (Exception e)
				{
					// Makes later calls return null instead of converting again.
					hasException = true;
					throw new BinaryFileConversionException("Exception caught while converting document to PDF ", e);
				}
			}
			return pdfFile;
		}

		private void deleteFile(File file)
		{
			if (file != null && file.exists())
			{
				try
				{
					LOG.info("Deleting the  file " + file);
					Files.delete(file.toPath());
				}
				catch (IOException e)
				{
					//Don't rethrow the exception, just warn here.
					LOG.warn("Can't delete file " + file, e);
				}
			}
		}

		@Override
		public void close()
		{
			super.close();
			// Deletion errors are only logged, so close does not throw for them.
			deleteFile(pdfFile);
		}

	}

	/**
	 * Opens the PDF once with Aspose in init and renders pages through one shared JpegDevice at
	 * DPI.
	 */
	public class AsposePageDocumentFileConverter extends AbstractPageDocumentFileConverter implements IPDFPageConverter
	{
		private JpegDevice jpegDevice;
		private Resolution resolution = new Resolution((int) DPI);
		private volatile Document pdfAsposeDocument;

		public AsposePageDocumentFileConverter(File inputFile)
		{
			super(inputFile);
			jpegDevice = new JpegDevice(resolution, (int) DPI);
		}

		@Override
		public void init()
		{
			super.init();
			// Double-checked locking on the volatile field lets concurrent init calls open the
			// document only once.
			if (pdfAsposeDocument == null)
			{
				synchronized (this)
				{
					if (pdfAsposeDocument == null)
					{
						pdfAsposeDocument = new Document(inputPDFPath);
					}
				}
			}
		}

		@Override
		public int getPagesSize()
		{
			// Requires init to have run first, since the document is only created there.
			return pdfAsposeDocument.getPages().size();
		}

		@Override
		public void onFinish()
		{
			super.onFinish();
			// Releases the Aspose document and clears Aspose's static caches after all pages are
			// done.
			pdfAsposeDocument.dispose();
			MemoryCleaner.clearStaticInstances();
		}

		@Override
		public void onFinishPage(int pageNum)
		{
			// Clears static instances only on page numbers 20, 40, 60 and so on, not after every
			// page.
			if (pageNum % 20 == 0)
			{
				MemoryCleaner.clearStaticInstances();
			}
		}

		@Override
		public IBinaryFileVisitor.ImageWriterCallback getImageWriterCallback(ZoomScale scale, int pageNum, PDPage pageForPDFBox)
		{
			// pageNum is passed unchanged here, while the PDFBox renderer subtracts one, so
			// callers pass 1-based page numbers.
			Page pageForAsposePdf = pdfAsposeDocument.getPages().get_Item(pageNum);
			return new ImageWriterCallback(pageForPDFBox, pageForAsposePdf, scale, pageNum);
		}

		class ImageWriterCallback implements IBinaryFileVisitor.ImageWriterCallback
		{
			private Page pageForAsposePdf;
			private PDPage pageForPDFBox;
			private int pageNum;
			private ZoomScale scale;

			private ImageWriterCallback(PDPage pageForPDFBox, Page pageForAsposePdf, ZoomScale scale, int pageNum)
			{
				this.pageForPDFBox = pageForPDFBox;
				this.scale = scale;
				this.pageForAsposePdf = pageForAsposePdf;
				this.pageNum = pageNum;
			}

			public void writeImage(OutputStream output) throws IOException
			{
				try
				{
					// Success counts the page. Any Throwable, errors included, records the page
					// and writes an error image into the same stream. The stream is closed in both
					// cases.
					jpegDevice.process(this.pageForAsposePdf, output);
					pageNumbers++;
				}
				catch (Throwable t)
				{
					corruptedPages.add(pageNum);

					//Draw a message instead of the corrupted page
					generateErrorPage(output, t, pageForPDFBox, scale, pageNum);
				}
				finally
				{
					output.close();
				}

			}
		}
	}

	/**
	 * Renders pages with PDFBox from the superclass's loaded pdf, with no per-page cleanup.
	 */
	public class ApachePageDocumentFileConverter extends AbstractPageDocumentFileConverter implements IPDFPageConverter
	{

		protected ApachePageDocumentFileConverter(File inputFile)
		{
			super(inputFile);
		}

		@Override
		public int getPagesSize()
		{
			return pdf.getPages().getCount();
		}

		@Override
		public void onFinishPage(int pageNum)
		{

		}

		@Override
		public IBinaryFileVisitor.ImageWriterCallback getImageWriterCallback(ZoomScale scale, int pageNum, PDPage pageForPDFBox)
		{
			return new ImageWriterCallback(pageForPDFBox, scale, pageNum);
		}

		class ImageWriterCallback implements IBinaryFileVisitor.ImageWriterCallback
		{
			private PDPage pageForPDFBox;
			private int pageNum;
			private ZoomScale scale;

			private ImageWriterCallback(PDPage pageForPDFBox, ZoomScale scale, int pageNum)
			{
				this.pageForPDFBox = pageForPDFBox;
				this.scale = scale;
				this.pageNum = pageNum;
			}

			public void writeImage(OutputStream output) throws IOException
			{

				try
				{
					// A new renderer is created for each page. The page index is pageNum - 1
					// because PDFBox counts pages from zero.
					PDFRenderer pdfRenderer = new PDFRenderer(pdf);
					BufferedImage bim = pdfRenderer.renderImageWithDPI(pageNum - 1, DPI, IMAGE_TYPE);
					ImageIOUtil.writeImage(bim, "JPEG", output);
					pageNumbers++;
				}
				catch (Throwable t)
				{
					corruptedPages.add(pageNum);

					//Draw a message instead of the corrupted page
					generateErrorPage(output, t, pageForPDFBox, scale, pageNum);
				}
				finally
				{
					output.close();
				}
			}
		}
	}

	/**
	 * Collects the page numbers that failed to render, for the warning written in onFinish.
	 */
	abstract class AbstractPageDocumentFileConverter extends DocumentFileConverter implements IPDFPageConverter
	{

		protected List<Integer> corruptedPages = new ArrayList<>();

		private AbstractPageDocumentFileConverter(File inputFile)
		{
			super(inputFile);
		}

		@Override
		public void onFinish()
		{
			// No warning is written when every page rendered.
			if (corruptedPages.size() > 0)
			{
				StringBuilder message = new StringBuilder();
				Integer corruptedPagesCount = 0;
				for (Integer corruptPage : corruptedPages)
				{
					message.append(corruptPage);
					// Adds a separator after every entry except the last, so [3, 7, 12] becomes
					// "3, 7, 12".
					if (corruptedPagesCount < corruptedPages.size() - 1)
					{
						message.append(", ");
					}
					corruptedPagesCount++;
				}

				// The warning is keyed by the input file's absolute path.
				BinaryConversionWarnings.writeToFile(inputFile.getAbsolutePath(), message.toString(), BinaryConversionWarnings.Type.PAGE);
			}
		}

	}

}
