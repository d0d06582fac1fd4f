/*
 * Exports a report as a PDF attachment named Report.pdf, with the inherited no-cache and
 * attachment headers and render output streamed into the response.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.html.IconImage;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;

public class PdfReportExportFactory extends AbstractReportExportFactory
{
	public String getFilename()
	{
		return "Report.pdf";
	}

	public String getName()
	{
		return "PDF";
	}

	public String getMimeType()
	{
		return "application/pdf";
	}

	public IconImage getIcon()
	{
		return IconImage.PDF;
	}

	public String getTooltip()
	{
		return "Get report in PDF format";
	}

	@Override
	public IRenderOption getRenderOptions(HttpServletResponse response) throws IOException
	{
		// The response's own stream is used, so the PDF bytes are not buffered by this class.
		OutputStream output = response.getOutputStream();

		// An HTMLRenderOption carries the settings here; the output format "pdf" set on it is what
		// selects PDF rendering.
		HTMLRenderOption options = new HTMLRenderOption();
		options.setOutputFormat("pdf");
		options.setOutputStream(output);
		return options;
	}

	/**
	 * Render report via renderTask in PDF format.
	 * 
	 * @param response
	 * @param renderTask
	 * @throws EngineException
	 * @throws IOException
	 */
	public void export(HttpServletResponse response, IRenderTask renderTask) throws EngineException, IOException
	{
		// Headers go first because the stream obtained next writes body bytes that must follow
		// them.
		prepareResponse(response);
		IRenderOption options = getRenderOptions(response);

		renderTask.setRenderOption(options);
		renderTask.render();
	}

}
