/*
 * Shared response setup for report exporters: prepareResponse disables caching, sets the
 * subclass's MIME type and marks the response as an attachment named by getFilename, before
 * rendering starts.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.rpc.ServletUtils;

import javax.servlet.http.HttpServletResponse;

/** 
 * Base class for all report's exporters. Provide ability to build IRenderOptions depend on implementer.
 */
public abstract class AbstractReportExportFactory implements IReportExportFactory
{
	public void prepareResponse(HttpServletResponse response)
	{
		ServletUtils.setNoCache(response);
		response.setContentType(getMimeType());
		ServletUtils.setAttachment(response, getFilename());
	}
}
