/*
 * Exports a rendered report as a DOCX attachment named Report.docx, using the inherited no-cache
 * and attachment headers and DOCX render options that stream into the response.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.html.IconImage;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.DocxRenderOption;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;

public class DocxReportExportFactory extends AbstractReportExportFactory
{

	public String getFilename()
	{
		return "Report.docx";
	}

	public String getName()
	{
		return "DOCX";
	}

	public String getMimeType()
	{
		return "application/docx";
	}

	public IconImage getIcon()
	{
		return IconImage.SCMCONFIG;
	}

	public String getTooltip()
	{
		return "Get report in docx format";
	}

	@Override
	public IRenderOption getRenderOptions(HttpServletResponse response) throws IOException
	{
		OutputStream output = response.getOutputStream();

		// The output format "docx" on a DocxRenderOption selects the engine's docx output; the
		// stream is the response's own, so the document goes straight to the client.
		DocxRenderOption options = new DocxRenderOption();
		options.setOutputFormat("docx");
		options.setOutputStream(output);

		return options;
	}

	/**
	 * Render report via renderTask in DOCX format.
	 * 
	 * @param response
	 * @param renderTask
	 * @throws EngineException
	 * @throws IOException
	 */
	public void export(HttpServletResponse response, IRenderTask renderTask) throws EngineException, IOException
	{
		// prepareResponse must come first: it sets the headers that must precede any body written
		// through the stream fetched in getRenderOptions.
		prepareResponse(response);
		IRenderOption options = getRenderOptions(response);

		renderTask.setRenderOption(options);
		renderTask.render();
	}

}
