package com.welvitro.ccollab.binary;

import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.DocumentVisitor;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.FileCorruptedException;
import com.aspose.words.IWarningCallback;
import com.aspose.words.License;
import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.PdfSaveOptions;
import com.aspose.words.Run;
import com.aspose.words.Table;
import com.aspose.words.WarningInfo;
import com.aspose.words.WarningSource;
import com.aspose.words.WarningType;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.warning.BinaryConversionWarnings;
import com.welvitro.util.ConstantNameLookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Converts WinWord '97 and later documents to PDF using the Aspose DOCX converter. If Aspose reports the file as
 * corrupted, XWPF is used to convert the doc.
 *
 */
public class AsposeViaPdfboxDocxConverterFactory extends AbstractDocumentConverterFactory implements IBinaryFileConverterFactory
{
	/**
	 * Converts Word-family documents to PDF with Aspose. Only FileCorruptedException falls back to
	 * XWPF; every other exception propagates.
	 */
	private static final Log LOG = LogFactory.getLog(AsposeViaPdfboxDocxConverterFactory.class);

	private static final ConstantNameLookup WARNING_TYPE_NAME_LOOKUP = new ConstantNameLookup(WarningType.class);
	private static final ConstantNameLookup WARNING_SOURCE_NAME_LOOKUP = new ConstantNameLookup(WarningSource.class);

	private static final String WARNING_ASPOSE_FILE_CORRUPTED = "Exception caught while converting document to PDF using Aspose converter. Will retry using XWPF converter.";

	private static final String[] SUPPORTED_EXTENSIONS = { "doc", "docm", "docx", "dot", "dotm", "dotx", "odt", "ott", "rtf" };

	static License license;

	/**
	 * A failed license load is logged and ignored; conversion is still attempted with a null
	 * license.
	 */
	static
	{
		license = null;
		try
		{
			try (InputStream licenseStream = AsposeViaPdfboxDocxConverterFactory.class.getResourceAsStream("Aspose.Words.Java.lic"))
			{
				license = new com.aspose.words.License();
				license.setLicense(licenseStream);
				LOG.debug(license);
			}
		}
		catch (Exception e)
		{
			LOG.warn("Failed to load DOCX conversion license", e);
			license = null;
		}
	}

	@Override
	protected String[] getSupportedExtensions()
	{
		return SUPPORTED_EXTENSIONS;
	}

	private void stripTrackChangesData(Document doc)
	{
		// Removes every descendant node of type 19 before field conversion and saving, so none of
		// them reach the PDF.
		doc.getChildNodes(19, true).clear();
	}

	@Override
	protected File convertToTempPdf(File inputFile, File converted) throws Exception
	{
		PdfSaveOptions saveOptions = new PdfSaveOptions();
		// Fields keep their stored values instead of being recomputed during save.
		saveOptions.setUpdateFields(false);
		saveOptions.setEmbedFullFonts(true);
		String sourcePath = inputFile.getAbsolutePath();
		Exception asposeExeption = null;
		try
		{
			Document doc = new Document(sourcePath);
			// The callback is attached before field conversion and saving, so warnings from both
			// are reported against the input file's path.
			doc.setWarningCallback(new WarningCallback(inputFile));
			stripTrackChangesData(doc);
			// Replaces fields of type 3 with their displayed result.
			FieldsHelper.convertFieldsToStaticText(doc, 3);
			doc.save(converted.getAbsolutePath(), saveOptions);
		}
		catch (FileCorruptedException e)
		{
			LOG.warn(WARNING_ASPOSE_FILE_CORRUPTED, e);
			asposeExeption = e;
		}
		catch (Exception e)
		{
			throw e;
		}

		// XWPF overwrites the output file. If it fails too, its exception propagates and the
		// Aspose error is only logged.
		if (asposeExeption != null)
		{
			try (InputStream is = new FileInputStream(inputFile))
			{
				try (OutputStream out = new FileOutputStream(converted))
				{
					XWPFDocument document = new XWPFDocument(is);
					PdfOptions options = PdfOptions.create();
					PdfConverter.getInstance().convert(document, out, options);
				}
			}
			catch (Exception e)
			{
				throw e;
			}
		}

		return converted;
	}

	/**
	 * One instance is created per document, so duplicates are suppressed only within a single
	 * conversion.
	 */
	private static final class WarningCallback implements IWarningCallback
	{
		private Set<String> loggedWarnings;
		private File convertedFile;

		public WarningCallback(File convertedFile)
		{
			this.convertedFile = convertedFile;
		}

		@Override
		public void warning(WarningInfo warningInfo)
		{
			int type = warningInfo.getWarningType();
			int source = warningInfo.getSource();
			String description = warningInfo.getDescription();

			String typeName = WARNING_TYPE_NAME_LOOKUP.getConstantName(type);
			String sourceName = WARNING_SOURCE_NAME_LOOKUP.getConstantName(source);

			String message = "Warning rendering document" + "\nType: " + typeName + "\nSource: " + sourceName + "\nDescription: " + description;

			if (loggedWarnings == null)
			{
				loggedWarnings = Sets.newHashSet();
			}

			// An identical type, source and description is reported only once.
			if (!loggedWarnings.add(message))
			{
				return;
			}

			// Only font substitution is logged at warn and written to the warnings file next to
			// the input; everything else goes to debug.
			if (type == WarningType.FONT_SUBSTITUTION)
			{
				message += ("\n\nYou can avoid this warning by installing the necessary font on your server machine.");
				LOG.warn(message);
				String messageToWrite = BinaryConversionWarnings.getFontsSubstitutionMessage(description);
				BinaryConversionWarnings.writeToFile(convertedFile.getAbsolutePath(), messageToWrite, BinaryConversionWarnings.Type.FONT);
			}
			else
			{
				LOG.debug(message);
			}
		}
	}

	/**
	 * Helper class for converting fields in a document to static text
	 */
	private static class FieldsHelper extends DocumentVisitor
	{
		/**
		 * Convert all fields of the specified type found in the document to static text
		 *
		 * @param compositeNode
		 *            The compositeNode to process
		 * @param targetFieldType
		 *            The field type to look for and convert
		 * @throws Exception
		 */
		public static void convertFieldsToStaticText(CompositeNode compositeNode, int targetFieldType) throws Exception
		{

			// Removes the field code between start and separator and keeps the result between
			// separator and end.
			FieldsHelper helper = new FieldsHelper(targetFieldType);
			compositeNode.accept(helper);
		}

		private FieldsHelper(int targetFieldType)
		{
			mTargetFieldType = targetFieldType;
		}

		/**
		 * Called when a FieldStart node is encountered in the document.
		 */
		public int visitFieldStart(FieldStart fieldStart)
		{
			// If this is a start node of the field type we are looking for then enter the field and remove the node.
			if (fieldStart.getFieldType() == mTargetFieldType)
			{
				// Depth rises at the start and falls at the separator, so only field-code nodes
				// are removed.
				mFieldDepth++;
				fieldStart.remove();
			}
			else
			{
				CheckDepthAndRemoveNode(fieldStart);
			}

			// Returning 0 lets the traversal continue.
			return 0;
		}

		/**
		 * Called when a FieldSeparator node is encountered in the document.
		 */
		public int visitFieldSeparator(FieldSeparator fieldSeparator)
		{
			if (fieldSeparator.getFieldType() == mTargetFieldType)
			{
				mFieldDepth--;
				fieldSeparator.remove();
			}
			else
			{
				CheckDepthAndRemoveNode(fieldSeparator);
			}

			return 0;
		}

		/**
		 * Called when a FieldEnd node is encountered in the document.
		 */
		public int visitFieldEnd(FieldEnd fieldEnd)
		{
			if (fieldEnd.getFieldType() == mTargetFieldType)
			{
				fieldEnd.remove();
			}
			else
			{
				CheckDepthAndRemoveNode(fieldEnd);
			}

			return 0;
		}

		public int visitRun(Run run)
		{
			CheckDepthAndRemoveNode(run);
			return 0;
		}

		/**
		 * Called when the visitor visits a paragraph end.
		 */
		public int visitParagraphEnd(Paragraph paragraph)
		{
			// A field code that spans a paragraph break merges this paragraph into the next one.
			// Moving from the last child with prepend keeps the original order.
			if (mFieldDepth > 0)
			{
				Node nextParagraph;
				for (nextParagraph = paragraph.getNextSibling(); nextParagraph != null; nextParagraph = nextParagraph.getNextSibling())
				{
					// 8 is the paragraph node type
					if (nextParagraph.getNodeType() == 8)
						break;
				}

				while (paragraph.hasChildNodes())
				{
					// Add the node to the exceptions list so we do not remove it.
					mNodesToSkip.add(paragraph.getLastChild());
					((Paragraph)nextParagraph).prependChild(paragraph.getLastChild());
				}

				paragraph.remove();
			}

			return 0;
		}

		public int visitTableStart(Table table)
		{
			CheckDepthAndRemoveNode(table);
			return 0;
		}

		/**
		 * Removes the node while inside a field of the target type, unless it is marked to be skipped.
		 */
		private void CheckDepthAndRemoveNode(Node node)
		{
			// If we are currently inside a field of the correct type then remove the node
			if (mFieldDepth > 0)
			{
				if (!mNodesToSkip.contains(node))
				{
					node.remove();
				}
			}
		}

		/** The number of levels of field code that we are currently in. */
		private int mFieldDepth = 0;
		/** Nodes moved out of removed paragraphs that must not be removed. */
		private ArrayList mNodesToSkip = new ArrayList();
		/**
		 * Field type whose code is removed.
		 */
		private int mTargetFieldType;
	}
}
