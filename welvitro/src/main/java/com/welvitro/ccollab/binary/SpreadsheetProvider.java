package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook;

import java.io.IOException;

/**
 * Reads spreadsheet versions as workbooks (sheets of cells) for the review views and reports.
 */
public abstract class SpreadsheetProvider
{
	/** The file extensions (lower case, without the dot) of the spreadsheets that providers read. */
	public static final String[] SUPPORTED_EXTENSIONS = { "xls", "xlsx", "xlsm", "xlt", "xltx", "xltm" };

	/** The version's content as a workbook; null when the version has no content. */
	public abstract IWorkbook loadWorkbook( Version version ) throws IOException, BinaryFileConversionException;
}
