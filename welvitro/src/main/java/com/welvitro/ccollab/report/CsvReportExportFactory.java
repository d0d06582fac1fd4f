/*
 * Exports a rendered report as CSV: export first prepares the response headers, then builds CSV
 * render options bound to the response output stream and runs the render task into it.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.html.IconImage;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.emitter.csv.CSVRenderOption;

/** 
 * Export report in CSV format.
 */
public class CsvReportExportFactory extends AbstractReportExportFactory
{
	public String getName()
	{
		return "CSV";
	}

	public String getFilename()
	{
		return "Report.csv";
	}

	public IconImage getIcon()
	{
		return IconImage.CSV;
	}

	public String getTooltip()
	{
		return "Get report in CSV format";
	}

	public String getMimeType()
	{
		return "text/csv";
	}

	@Override
	public IRenderOption getRenderOptions(HttpServletResponse response) throws IOException
	{
		// Options write straight to the servlet output stream, so nothing is buffered here and the
		// headers must already be set.
		OutputStream output = response.getOutputStream();

		CSVRenderOption options = new CSVRenderOption();
		options.setOutputFormat("csv");
		options.setOutputStream(output);
		return options;
	}

	/**
	 * Render report via renderTask in CSV format.
	 * 
	 * @param response
	 * @param renderTask
	 * @throws EngineException
	 * @throws IOException
	 */
	public void export(HttpServletResponse response, IRenderTask renderTask) throws EngineException, IOException
	{
		// Headers are set before getRenderOptions obtains the output stream, since content type
		// and attachment name must be in place before body bytes are written.
		prepareResponse(response);
		IRenderOption options = getRenderOptions(response);

		renderTask.setRenderOption(options);
		renderTask.render();
	}

}
