/*
 * Attachment response that streams a BIRT report. The export factory supplies the filename, the
 * MIME type and render options made from the servlet response. emitResponse binds those options to
 * the task and runs it, so the rendered report goes into the response, and engine or I/O failures
 * surface as a CollabException.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.report.IReportExportFactory;

import java.io.IOException;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;

public class ReportAttachmentController extends AttachmentController
{
	final IReportExportFactory exportFactory;
	final IRunAndRenderTask task;

	public ReportAttachmentController( IReportExportFactory exportFactory, IRunAndRenderTask task )
	{
		this.exportFactory = exportFactory;
		this.task = task;
	}

	@Override
	public String getFilename()
	{
		return exportFactory.getFilename();
	}

	@Override
	public String getMimeType()
	{
		return exportFactory.getMimeType();
	}

	@Override
	public void emitResponse()
	{
		try
		{
			// The options come from the response so the output is written to it, and they must be
			// set on the task before run.
			IRenderOption options = exportFactory.getRenderOptions( getResponse() );
			task.setRenderOption( options );

			task.run();
		}
		catch( EngineException | IOException e )
		{
			throw new CollabException( "Error while generating report", e );
		}
	}
}
