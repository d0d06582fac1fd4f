/*
 * Exports a report as an HTML page under the "Printable" name: unlike the other exporters it
 * overrides prepareResponse to set only UTF-8 encoding and the content type, then streams HTML
 * render output into the response.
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

/** 
 * Export report in HTML format.
 */
public class HtmlReportExportFactory extends AbstractReportExportFactory
{
	public String getName()
	{
		return "Printable";
	}

	public String getMimeType()
	{
		return "text/html";
	}

	public String getFilename()
	{
		return "Report.html";
	}

	public IconImage getIcon()
	{
		return IconImage.PRINT;
	}

	public String getTooltip()
	{
		return "Get report in HTML format";
	}

	/**
	 * No no-cache or attachment header is set, so browsers display the page inline rather than
	 * downloading Report.html.
	 */
	@Override
	public void prepareResponse(HttpServletResponse response)
	{
		// The encoding is set before the content type and before the stream is fetched in
		// getRenderOptions, so the charset applies to the output.
		response.setCharacterEncoding("UTF-8");
		response.setContentType(getMimeType());
	}

	@Override
	public IRenderOption getRenderOptions(HttpServletResponse response) throws IOException
	{
		OutputStream output = response.getOutputStream();

		HTMLRenderOption options = new HTMLRenderOption();
		options.setOutputFormat("html");
		options.setOutputStream(output);
		return options;
	}

	/**
	 * Render report via renderTask in HTML format.
	 * 
	 * @param response
	 * @param renderTask
	 * @throws EngineException
	 * @throws IOException
	 */
	public void export(HttpServletResponse response, IRenderTask renderTask) throws EngineException, IOException
	{
		prepareResponse(response);
		IRenderOption options = getRenderOptions(response);

		renderTask.setRenderOption(options);
		renderTask.render();
	}
}
