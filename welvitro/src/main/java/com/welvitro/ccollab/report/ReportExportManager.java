/*
 * Registry mapping lower-case format tokens to the exporter objects, filled once when the class
 * loads; the servlet looks an exporter up by token and other code can list the tokens or the whole
 * map.
 */
package com.welvitro.ccollab.report;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Registry class for report export formats.
 * Before adding new export format please add new IReportExportFactory to reportExportFactories,
 * and append *_TOKEN which would be used for determine format type in ReportExportServlet.
 * Please add possibility to your ExportFormat to return IRenderOption for current export format.
 */
public class ReportExportManager
{
	/**
	 * LinkedHashMap keeps registration order, so formats are listed html, pdf, csv, xls, docx;
	 * each exporter is a single shared instance.
	 */
	private static final Map<String, IReportExportFactory> reportExportFactories = new LinkedHashMap<String, IReportExportFactory>();
	
	public static final String HTML_TOKEN = "html";
	public static final String PDF_TOKEN = "pdf";
	public static final String CSV_TOKEN = "csv";
	public static final String XLS_TOKEN = "xls";
	public static final String DOCX_TOKEN = "docx";

	static
	{
		reportExportFactories.put(HTML_TOKEN, new HtmlReportExportFactory());
		reportExportFactories.put(PDF_TOKEN, new PdfReportExportFactory());
		reportExportFactories.put(CSV_TOKEN, new CsvReportExportFactory());
		reportExportFactories.put(XLS_TOKEN, new XlsReportExportFactory());
		reportExportFactories.put(DOCX_TOKEN, new DocxReportExportFactory());
	}

	public static final String[] getExportFormats()
	{
		Set<String> formats = reportExportFactories.keySet();
		return formats.toArray(new String[formats.size()]);
	}

	/**
	 * Retrieve instance of IReportExportFactory for current format.
	 * 
	 * @param format token that represent report format
	 * @return appropriate ReportExportFactory
	 */
	public static final IReportExportFactory getFactory(String format)
	{
		// An unregistered token, including one in a different case, returns null.
		return reportExportFactories.get(format);
	}

	/** @return Map of all ReportExportFactories indexed by their export format token. */
	public static Map<String, IReportExportFactory> getReportExportFactories()
	{
		// The live map itself is returned, so changes made by a caller alter the registry for
		// every later lookup.
		return reportExportFactories;
	}
}
