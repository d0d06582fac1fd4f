/*
 * Implements the debug client's service calls: log appends client records to a per-session
 * ClientLogHandler made on first use, clearLog closes and drops it, and
 * uploadFilesAndGenerateUrlForErrorReport packs the report details, that log and, when allowed, a
 * dump of the review into a temporary zip. The zip's File is stored in the session under
 * ERROR_REPORT, replacing and deleting any earlier one, and the method returns a URL beside the
 * request's own path. Without a handler from an earlier log call the zip holds only report.txt and
 * the review data.
 */
package com.welvitro.ccollab.rpc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.AlignedLogRecord;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApi;
import com.welvitro.ccollab.datamodel.manager.DataPackageUtils;
import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.util.PathUtils;

/**
 * The server side of the debug web client's service (host page uiDebug): the client's log, kept
 * per session and handed out by data/server?clientLog, and the error report, a zip of that log
 * and the data of the review (when the logged-in user may see it), handed out by
 * data/server?errorReport. Making the report answers the page that the client loads to leave debug mode: the host page
 * ui?errorReport, which fetches the report.
 */
public class RpcGwtDebugServlet extends RemoteServiceServlet implements IUnversionedClientDebugApi
{
	private static final long serialVersionUID = 1L;

	/** The session attribute that holds the last error report's zip. */
	static final String ERROR_REPORT = "errorReport";

	/** The session the log belongs to; the debug client logs before its user logs in, too. */
	private HttpSession session()
	{
		return getThreadLocalRequest().getSession();
	}

	@Override
	public void log( ArrayList<AlignedLogRecord> records ) throws ServiceException
	{
		final HttpSession session = session();
		// Locked on the session object, so two log calls holding it can't both find no handler and
		// each create one.
		synchronized ( session )
		{
			ClientLogHandler handler = (ClientLogHandler) session.getAttribute( RpcGwtServlet.CLIENT_LOG_HANDLER );
			if ( handler == null )
			{
				handler = ClientLogHandler.create();
				session.setAttribute( RpcGwtServlet.CLIENT_LOG_HANDLER, handler );
			}
			handler.publishClientAndFlush( records );
		}
	}

	@Override
	public void clearLog() throws ServiceException
	{
		final HttpSession session = session();
		final ClientLogHandler handler = (ClientLogHandler) session.getAttribute( RpcGwtServlet.CLIENT_LOG_HANDLER );
		if ( handler != null )
		{
			// Closed before removal; the next log call starts a new handler.
			handler.close();
			session.removeAttribute( RpcGwtServlet.CLIENT_LOG_HANDLER );
		}
	}

	@Override
	public String getSupportEmail() throws ServiceException
	{
		return CollabReusable.getEngine( getThreadLocalRequest() ).getSystemGlobals().getSupportEmailAddress();
	}

	@Override
	public String uploadFilesAndGenerateUrlForErrorReport( String userName, String userEmail, Integer reviewId, boolean obfuscate )
			throws ServiceException
	{
		final HttpSession session = session();
		final Engine engine = CollabReusable.getEngine( getThreadLocalRequest() );
		final User user = CollabReusable.getCurrentUser();
		final ClientLogHandler handler = (ClientLogHandler) session.getAttribute( RpcGwtServlet.CLIENT_LOG_HANDLER );
		final Review review = reviewId == null ? null : engine.loadEngineObjectById( Review.class, reviewId );
		try
		{
			final File report = PathUtils.createTempFile( "error-report", ".zip" );
			try ( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( report ) ) )
			{
				zip.putNextEntry( new ZipEntry( "report.txt" ) );
				// reviewId may be null, which is written as the text null.
				zip.write( ( "User: " + userName + "\nE-mail: " + userEmail + "\nReview: " + reviewId + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
				// The log is added only when a handler exists and its file is on disk; flushing
				// first puts records still buffered in the handler into the file before it is
				// copied.
				if ( handler != null && handler.getFile() != null && handler.getFile().exists() )
				{
					handler.flush();
					zip.putNextEntry( new ZipEntry( RpcDataServlet.WEBUI_LOG_NAME ) );
					try ( InputStream in = new FileInputStream( handler.getFile() ) )
					{
						IOUtils.copy( in, zip );
					}
				}
				// The review data goes in only for a logged-in user who may see the review's
				// content.
				if ( review != null && user != null && review.canAccessContent( user ) )
				{
					zip.putNextEntry( new ZipEntry( "review-" + reviewId + ".zip" ) );
					// The review zip becomes one entry of the outer zip; CloseShieldOutputStream
					// keeps dumpReview from closing the outer stream, so the try-with-resources
					// can still finish and close it.
					DataPackageUtils.dumpReview( CloseShieldOutputStream.wrap( zip ), Collections.<DataPackageWriter.IDataExporter> emptyList(), engine, Collections.singletonList( review ), false,
							obfuscate, new NullProgressMonitor() );
				}
			}
			// Reached only after the zip is closed, so the stored file is complete.
			final Object previous = session.getAttribute( ERROR_REPORT );
			if ( previous instanceof File )
				( (File) previous ).delete();
			session.setAttribute( ERROR_REPORT, report );
			// Replaces the last path segment: a request to .../data/server returns
			// .../data/ui?errorReport.
			return getThreadLocalRequest().getRequestURL().toString().replaceFirst( "/[^/]*$", "/ui?" + ERROR_REPORT );
		}
		catch ( IOException e )
		{
			throw new ServiceException( "The error report could not be written: " + e.getMessage() );
		}
	}
}
