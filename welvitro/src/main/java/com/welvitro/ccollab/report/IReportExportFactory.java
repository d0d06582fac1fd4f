package com.welvitro.ccollab.report;

import com.welvitro.ccollab.html.IconImage;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;

/**
 * Defines interface that should be implemented by all report export formats.
 * 
 */
public interface IReportExportFactory
{
	/**
	 * 
	 * @return filename that should be used in export format.
	 */
	public String getFilename();

	/**
	 * 
	 * @return name of export format.
	 */
	public String getName();

	/**
	 * 
	 * @return icon that  represent export format;
	 */
	public IconImage getIcon();
	
	/**
	 * 
	 * @return tooltip that describes this export.
	 */
	public String getTooltip();

	/**
	 * 
	 * @return mime type for this export.
	 */
	public String getMimeType();

	/**
	 * Render report via renderTask in desired format, prepare HTTP response and write the output to it.
	 * @param response
	 * @param renderTask
	 * @throws EngineException
	 * @throws IOException
	 */
	public void export(HttpServletResponse response, IRenderTask renderTask) throws EngineException, IOException;

	
	/**
	 * @return IRenderOptions for current report engine. 
	 * @throws IOException
	 */
	public IRenderOption getRenderOptions(HttpServletResponse response) throws IOException;
}
