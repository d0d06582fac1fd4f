/*
 * Serves downloads to a logged-in user: the content of one file version (raw or Base64), a zip of
 * a review's latest versions, deep XML for several reviews, a review archive, a system or review
 * data dump, a stored error report, or the client log. service first rejects requests with no
 * current user, then picks one request kind by the first parameter present in a fixed order
 * (versionid, changelist, archive, reviewxml, dump, error report, clientLog) and checks access.
 * That first chain fills at most one local result variable; dumps are the exception and are
 * streamed inside it. A second chain writes whichever result is set, or else sends errorMessage as
 * plain text. checkReviewAccess ties a version to a review the user may read, and
 * VersionsZipOutputStream turns versions into uniquely named zip entries.
 */
package com.welvitro.ccollab.rpc;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.welvitro.archive.ArchiveReviewProcessor;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.client.DataModelObjectXmlWriter;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.ImageReturnType;
import com.welvitro.ccollab.datamodel.manager.DataPackageUtils;
import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;
import com.welvitro.io.UniquePathManager;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

public class RpcDataServlet extends HttpServlet
{
	private static final long serialVersionUID = 3405527760433053562L;
	
	/**
	 * The dump options below are read only in the dump branch, where each flag is on only when its
	 * value is exactly "1"; any other value, or none, leaves it off.
	 */
	public static final String PAGE_PARAM_OBFUSCATE_DATA_DUMPS = "obfuscate";
	
	public static final String PAGE_PARAM_DATA_DUMPS_INCLUDE_FILES = "withfiles";
	
	public static final String PAGE_PARAM_CONFIGONLY_DATA_DUMP = "configonly";

    /**
     * The same "reviewid" name is also read as a literal by the version, changelist, archive and
     * reviewxml branches, so one parameter serves every request kind.
     */
    public static final String PAGE_PARAM_REVIEWID_DATA_DUMP = "reviewid";
    
    public static final String PAGE_PARAM_USERID_DATA_DUMP = "userid";

    public static final String PAGE_PARAM_DATA_DUMPS_INCLUDE_SERVER_LOGS = "withserverlogs";

	/**
	 * Used as the attachment file name when the client log is downloaded.
	 */
	public static final String WEBUI_LOG_NAME = "webui.log";

	
	private static final Log log = LogFactory.getLog( RpcDataServlet.class );
	/**
	 * Sent both as the forbidden-reason header and as the 403 error body when a non-administrator
	 * asks for a dump and dumps are not shown to users.
	 */
	private static final String ADMINISTRATOR_ONLY_DUMP_ERROR = "Only administrators are allowed to create system dumps.";


	/**
	 * Nothing is set up or torn down here; every request builds its own state inside service.
	 */
	@Override
	public void init() throws ServletException
	{
	}

	
	@Override
	public void destroy()
	{
	}


	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		// Tracked so that the finally block closes whichever response stream a branch opened; it
		// stays null in branches that write through their own wrapper (zip, XML) or only call
		// sendError.
		OutputStream out = null;
		
		try
		{
			// Must run before getCurrentUser and getEngine below; it is paired with closeSession
			// in the finally block, which runs even on the early returns.
			CollabReusable.init( request );

			// Default download headers; the text-only replies later override the content type and
			// blank the disposition.
			response.setContentType( "application/x-download" );
			response.setHeader( "Content-Disposition", "attachment" );

	        // At most one of version, versions, reviewObjs, errorReport, clientLog and
	        // archiveReviewProcessor ends up set by the request chain, and the output chain tests
	        // them in that order.
	        Version version = null;
			List<Version> versions = null;
			boolean dumpWithFileContent = false;
            boolean dumpWithCleaning = false;
            boolean dumpJustConfiguration = false;
            boolean dumpServerLogs = false;
			
			File clientLog = null;
			File errorReport = null;
			Review dumpReview = null;
            List<Review> dumpReviews = new ArrayList<Review>();
			
		    // Stays the reply when no known parameter is given; branches that refuse or find
		    // nothing replace it with their own reason.
		    String errorMessage = "error: invalid request";
		    
		    List< Review > reviewObjs = null;

		    ArchiveReviewProcessor archiveReviewProcessor = null;
			
	        // Check the incoming request for validity.
			User currentUser = CollabReusable.getCurrentUser();
			// Anonymous callers get a 403 with a plain-text body; the return still passes through
			// finally, so the stream and session are closed.
			if (currentUser == null)
			{

				String errMsg = "Access to this content is restricted.";

			    response.setStatus( HttpServletResponse.SC_FORBIDDEN );
			    response.setContentType("text/plain");
				response.setHeader( "Content-Disposition", "" );
				

				response.addHeader("X-Smart-Bear-Forbidden-Reason", "Access to this content is restricted.");
				out = response.getOutputStream();
				out.write( "Access to this content is restricted.".getBytes( StandardCharsets.UTF_8 ) );
				return ;
			}
			
			String versionId = request.getParameter( "versionid" );
			// A missing or unparsable value gives 0, which checkReviewAccess treats as no review
			// given; for example "abc" becomes 0.
			int reviewId = NumberUtils.parseInteger(request.getParameter( "reviewid" ), 0);
			
			Engine engine = CollabReusable.getEngine( request );
			
			User user = CollabReusable.getCurrentUser();
			
			// Content is requested.
			if ( versionId != null )
			{
			    version = engine.loadEngineObjectById( Version.class, NumberUtils.parseInteger( versionId, 0 ) );
				if ( version == null )
				{
				    errorMessage = "error: invalid version";
				}
				else
				{
					// Version-level access is checked first and review-level access only if that
					// passes; the first non-null reason is sent as a 403 and also in the
					// forbidden-reason header.
					String whyNotAllowed = CollabUtils.getWhyNotAllowedToAccessVersionContent( version, request );
					if (whyNotAllowed == null)
					{
						whyNotAllowed = checkReviewAccess(user, engine, version, reviewId);
					}
					
					if (whyNotAllowed != null)
					{
						response.addHeader("X-Smart-Bear-Forbidden-Reason", whyNotAllowed);
						response.sendError( HttpServletResponse.SC_FORBIDDEN, whyNotAllowed );
						return;
						
					}
				}
			}
			else if (request.getParameter( "changelist" ) != null)
			{
				// Every most-recent version must pass both checks; one refusal clears versions, so
				// nothing is zipped and the reason becomes the plain-text reply.
				Review changeReview = engine.loadEngineObjectById( Review.class, reviewId );
				if ( changeReview != null )
				{
					versions = changeReview.getMostRecentVersions();
					for (Version testVersion: versions)
					{
						String whyNotAllowed = CollabUtils.getWhyNotAllowedToAccessVersionContent(testVersion, request);
						if (whyNotAllowed == null)
							whyNotAllowed = changeReview.whyIsNotAllowedToAccessContent( user );
						if (whyNotAllowed != null)
						{
							errorMessage = whyNotAllowed;
							versions = null;
							break;
						}
					}
				}
				else
				{
					errorMessage = "error: invalid review";
				}
			}
		    else if ( request.getParameter( "archive" ) != null )
		    {
				// The user needs both content access and archive permission; the processor is only
				// built here, and the archive file is generated later in the output chain.
				Review review = engine.loadEngineObjectById( Review.class, reviewId );
				if ( review == null )
				{
					errorMessage = "Error: invalid review";
				}
				else
				{
					String whyNotAllowed = review.whyIsNotAllowedToAccessContent( user );
					if (whyNotAllowed == null)
						whyNotAllowed = review.whyIsNotAllowedToArchiveReview( user );
					if (whyNotAllowed == null)
					{
						String option = request.getParameter( "option" );
					    archiveReviewProcessor = new ArchiveReviewProcessor(review, currentUser, option, request.getServletContext());
					}
					else
					{
						errorMessage = whyNotAllowed;
					}
				}
		    }
		    else if ( request.getParameter( "reviewxml" ) != null )
		    {
		    	// Several reviewid values may be given; ids that parse to 0 are skipped, and
		    	// unknown or unreadable reviews are dropped without notice, so the XML can list
		    	// fewer reviews than asked for, or none at all.
		    	String[] reviewIdInput = request.getParameterValues( "reviewid" );
		    	reviewObjs = new LinkedList<Review>();
		    	
		    	for ( int i = 0; i < reviewIdInput.length; i++ )
		    	{
		    		int currentId = NumberUtils.parseInteger(reviewIdInput[i], 0);
		    		
		    		if ( 0 != currentId )
		    		{
		    			Review review = engine.loadEngineObjectById( Review.class, currentId );
		    			if ( ( review != null ) && (review.canAccessContent( currentUser )) )
		    			{
		    				reviewObjs.add( review);		    				
		    			}
		    		}
		    	}
		    }
		    else if ( request.getParameter( "dump" ) != null )
			{
				dumpWithFileContent = "1".equals( request.getParameter( PAGE_PARAM_DATA_DUMPS_INCLUDE_FILES ) );
				dumpWithCleaning = "1".equals( request.getParameter( PAGE_PARAM_OBFUSCATE_DATA_DUMPS ) );
				dumpJustConfiguration = "1".equals( request.getParameter( PAGE_PARAM_CONFIGONLY_DATA_DUMP ) );
				dumpServerLogs = "1".equals( request.getParameter( PAGE_PARAM_DATA_DUMPS_INCLUDE_SERVER_LOGS ) );

                User userForDump = null;
				// A review id takes priority; the userid parameter is looked at only when no
				// review loads, and if neither loads dumpReviews stays empty, which means a full
				// system dump below.
				dumpReview = engine.loadEngineObjectById( Review.class, NumberUtils.parseInteger( request.getParameter( PAGE_PARAM_REVIEWID_DATA_DUMP ), 0 ) );
				if (dumpReview != null) {
				    dumpReviews.add(dumpReview);
				} else {
				    userForDump = engine.loadEngineObjectById( User.class, NumberUtils.parseInteger( request.getParameter( PAGE_PARAM_USERID_DATA_DUMP ), 0 ) );

				    if (userForDump != null) {
				        // Gathers up to 10000 of the user's reviews plus the review of each action
				        // item assigned to them.
				        List<Review> reviews = engine.allReviewDataFromUser(10000, userForDump.getId());
				        dumpReviews.addAll(reviews);
                        // Add the action items assigned to the given user to the dump.
                        List<ActionItem> actionItems = userForDump.getActionItems();
                        for (ActionItem actionItem : actionItems) {
                            Review actionReview = actionItem.getReview();
                            dumpReviews.add(actionReview);
                        }
                        // ImmutableSet.copyOf drops duplicates and keeps first-seen order, so a
                        // review that is both the user's and an action item's review is dumped
                        // once.
                        dumpReviews = new ArrayList<Review>(ImmutableSet.copyOf(dumpReviews));
                    }
				}

				// Access is decided only after the review or user has been loaded: either the
				// system-wide setting shows dumps to all users, or the caller must be an
				// administrator.
				if ( engine.getSystemGlobals().getShowSystemDumpToUsers() || currentUser.isAdministrator() )
				{
					ServletUtils.setNoCache( response );
					response.setContentType( "application/zip" );
					
                    // Configuration and VM options are always exported; server and Catalina logs
                    // only when withserverlogs is "1", and the server log exporter receives the
                    // same cleaning flag as the data.
                    ArrayList<DataPackageWriter.IDataExporter> exporters = new ArrayList<DataPackageWriter.IDataExporter>();
                    exporters.add(new ConfigurationFilesExporter());
                    exporters.add(new VmOptionsExporter());
                    if ( dumpServerLogs ) {
                        exporters.add(new ServerLogFilesExporter( dumpWithCleaning ));
                        exporters.add(new CatalinaLogFilesExporter());
                    }

                    // With no reviews the whole system is dumped and the configonly flag applies;
                    // with reviews only those are dumped and configonly is not used.
                    if (dumpReviews.size() == 0) {
                        response.setHeader( "Content-Disposition", "inline; filename=\"ccollab-dump.zip\";" );
                        out = response.getOutputStream();
                        DataPackageUtils.dumpEverything(out, engine, exporters, dumpJustConfiguration, dumpWithFileContent, dumpWithCleaning, new NullProgressMonitor());
                    } else {
                        // File name choice: a single review gives its id, for example
                        // ccollab-review-42.zip, even if it came from a user's reviews; several
                        // reviews from a user give the user's display name; otherwise an error is
                        // logged and the earlier plain attachment header stays.
                        if (dumpReviews.size() == 1) {
                            response.setHeader( "Content-Disposition", "inline; filename=\"ccollab-review-" + dumpReviews.get(0).getId() + ".zip\";" );
                        }  else if (userForDump != null) {
                            response.setHeader( "Content-Disposition", "inline; filename=\"ccollab-review-" + userForDump.getDisplayName() + ".zip\";" );
                        } else {
                            log.error("No review or user set up for Review dump files");
                        }

                        out = response.getOutputStream();
                        DataPackageUtils.dumpReview(out, exporters, engine, dumpReviews, dumpWithFileContent, dumpWithCleaning, new NullProgressMonitor());
                    }
				}
				else 
				{
                    response.addHeader("X-Smart-Bear-Forbidden-Reason", ADMINISTRATOR_ONLY_DUMP_ERROR);
					response.sendError( HttpServletResponse.SC_FORBIDDEN, ADMINISTRATOR_ONLY_DUMP_ERROR);
					return;
				}
			}
		    else if ( request.getParameter( RpcGwtDebugServlet.ERROR_REPORT ) != null )
		    {
				// The report file is taken from the session; if it is missing or the file no
				// longer exists on disk, the message is set and nothing is sent but that text.
				errorReport = (File) request.getSession().getAttribute( RpcGwtDebugServlet.ERROR_REPORT );
				if ( errorReport == null || !errorReport.exists() )
				{
				    errorMessage = "No error report available";
				    errorReport = null;
				}
		    }
		    else if ( request.getParameter( "clientLog" ) != null )
		    {
				ClientLogHandler handler = (ClientLogHandler) request.getSession().getAttribute("clientLogHandler");
				if (handler == null)
				    errorMessage = "No client log available";
				else if (!handler.getFile().exists())
				    errorMessage = "Client log has been deleted - you will have to capture a new one";
				else
				{
			        // Flushed before the file is handed out so that buffered log lines are in the
			        // file when it is copied.
			        handler.flush();
					clientLog = handler.getFile();
				}
		    }

			if ( version != null )
			{ 
				// Image versions are refused with 417 when the product lacks image review; nothing
				// else is written.
				if ( version.isImage() && !Product.getFeatures().supportsImageReview() )
				{
					response.sendError( HttpServletResponse.SC_EXPECTATION_FAILED, "Image review is not supported in " + Product.current.getProductName() );
				}
				else
				{
					String fileName = FilenameUtils.getName( version.getFilePath() );
					
					// Printed content keeps the base name with a .zip extension, so "spec.pdf" is
					// offered as "spec.zip".
					if ( fileName != null && FileSource.PRINTED.equals(version.getFileSource()))
					{
						// printed content is served with a .zip extension
						fileName = FilenameUtils.getBaseName( fileName );
						fileName += ".zip";
					}
					
					
					// The return type is looked up on each test: BINARY sets the attachment name
					// and copies the raw bytes, BASE64 switches to text/plain and writes the whole
					// content encoded from memory, and any other type writes nothing.
					if (DocumentPageServlet.getImageReturnType( request ) == ImageReturnType.BINARY) 
						ServletUtils.setAttachment( response, fileName );
		
					out = response.getOutputStream();
					// try-with-resources closes the content stream; a null stream is answered with
					// 404 instead.
					try (InputStream input = version.getContentStream() )
					{
						if ( input != null )
						{
							if (DocumentPageServlet.getImageReturnType( request ) == ImageReturnType.BINARY)
							{
								IOUtils.copy( input, out );
							}
							if (DocumentPageServlet.getImageReturnType( request ) == ImageReturnType.BASE64)
							{
								response.setContentType( "text/plain" );
								out.write(Base64.getEncoder().encodeToString(IOUtils.toByteArray(input)).getBytes( StandardCharsets.UTF_8 ));
							}
						}
						else
						{
							response.sendError( HttpServletResponse.SC_NOT_FOUND, "Content unavailable. This content may have been archived by the administrator." );
						}
					}
				}
			}
			else if ( versions != null )
			{
				// The zip is named after the request's review id, for example review-42-files.zip.
				String zipFile = "review-" + reviewId + "-files.zip";
				ServletUtils.setNoCache( response );
				response.setContentType( "application/zip" );
				response.setHeader( "Content-Disposition", "inline; filename=\"" + zipFile + "\";" );
	
				// Writes straight to the response stream, so out stays null and the zip's own
				// finally closes it.
				VersionsZipOutputStream zip = new VersionsZipOutputStream( response.getOutputStream() );
				try {
					for (Version v : versions) 
					{
						// Deleted versions get no zip entry.
						if (v.getChangeType() != ChangeType.DELETED)
							zip.add(v);
					}
					zip.finish();
				} finally {
					zip.close();
				}
			}
		    else if ( null != reviewObjs )
		    {
		    	ServletUtils.setNoCache( response );
		    	response.setContentType( "text/xml" );
		    	response.setHeader( "Content-Disposition", "inline; filename=\"reviews.xml\";" );
		    	
		    	DataModelObjectXmlWriter xml = new DataModelObjectXmlWriter( response.getOutputStream() );
		    	
		    	try
		    	{
		    		xml.printDocumentStart();

		    		xml.printElementStart( "reviews" );

		    		for ( Review currentReview : reviewObjs )
		    		{
		    			// Decides whether metrics go into each review's XML; it depends only on
		    			// the product features and the current user, so it is the same for every
		    			// review.
		    			boolean canAccessMetrics = Product.getFeatures().supportsReports() && engine.getSystemGlobals().getShowReportsAccess().hasAccess( currentUser );
		    			xml.printReviewDeep( "review", currentReview, canAccessMetrics );
		    		}
		    		
		    		// Closes the "reviews" element opened above.
		    		xml.printElementEnd(); // reviews
		    		
		    		xml.flush();
		    		
		    	}
		    	catch ( IOException e )
		    	{
		    		String errMsg = "Could not emit XML for " + request.getQueryString();
		    		// The wrapped exception is caught by the outer catch, which only logs it.
		    		throw new DataServletException( errMsg, e );
		    	}
		    	finally
		    	{
		    	    xml.close();
		    	}
		    }
		    else if ( errorReport != null )
			{
				ServletUtils.setNoCache( response );
				ServletUtils.setAttachment( response, "error-report.zip" );
				out = response.getOutputStream();
				try (InputStream input = new FileInputStream( errorReport ))
				{
					IOUtils.copy( input, out );
				}
			}
		    else if ( clientLog != null )
			{
				ServletUtils.setNoCache( response );
				ServletUtils.setAttachment( response, WEBUI_LOG_NAME );
				
				out = response.getOutputStream();
				try (InputStream input = new FileInputStream( clientLog ))
				{
					IOUtils.copy( input, out );
				}
			}
		    else if ( archiveReviewProcessor != null )
		    {
				ServletUtils.setNoCache( response );
				response.setContentType( archiveReviewProcessor.getMimeType() );
				response.setHeader( "Content-Disposition", "inline; filename=\"" + archiveReviewProcessor.getArchiveName() + "\";" );
				
				out = response.getOutputStream();

				// The archive is built only after the headers are set; the temporary file is
				// deleted in finally even when copying it to the client fails.
				File archiveReviewFile =  archiveReviewProcessor.generateArchiveFile(currentUser);
				log.info("Collab user " + currentUser.getDisplayName() + " created archive for review #" + archiveReviewProcessor.getReview().getId());
				
				try (FileInputStream fis = new FileInputStream(archiveReviewFile)) 
				{
					IOUtils.copy( fis, out);
				}
				finally 
				{
					Files.delete(archiveReviewFile.toPath());
				}
		    	
		    }
		    else
		    {
			    // Fallback reply: errorMessage as plain text; no error status is set here.
			    response.setContentType( "text/plain" );
				response.setHeader( "Content-Disposition", "" );
				out = response.getOutputStream();
				out.write( errorMessage.getBytes( StandardCharsets.UTF_8 ) );
		    }
			
			if ( out != null )
			{
				out.flush();
			}
		}
		catch (Throwable e)
		{
			log.error( "RpcDataServlet", e );
		}
		finally
		{
			// closeQuietly tolerates a null out, and the session is closed on every path,
			// including the early returns.
			IOUtils.closeQuietly( out );
			CollabReusable.closeSession(true);
		}
	}


	/**
	 * Returns null when the user may read some review that contains the version, otherwise a
	 * reason. The review named by reviewId is used only if it exists and its versions (with
	 * previous ones) contain this version; otherwise up to 100 reviews are searched by the
	 * version's changelist. For example, reviewId 7 not holding the version falls back to the
	 * changelist search.
	 */
	private String checkReviewAccess(User user, Engine engine, Version version, int reviewId)
	{
		Collection<Review> reviews = null;
		
		if (reviewId != 0)
		{
			Review review = engine.loadEngineObjectById( Review.class, reviewId );
			if (review != null)
			{
				if (review.getAllVersionsWithPrevious().contains(version))
				{
					reviews = Lists.newArrayList(review);
				}
			}
		}
		
		if (reviews == null)
			reviews = engine.reviewsFind(100, version.getChangelist());
		
		if ( (reviews != null) && !reviews.isEmpty())
		{
			for (Review review: reviews)
			{
				String reason = review.whyIsNotAllowedToAccessContent(user);
				// An empty reason counts as allowed, the same as null; one allowing review is
				// enough.
				if (Strings.isNullOrEmpty(reason)) // null is ok.
					return null;
			}
			
			// Reviews were found but none lets the user in; the text differs from the no-review
			// case below.
			return "User does not have access to a review that contains the provided version"; 
		}
		
		return "The system was not able to find a review that contains the provided version";
	}

	
	/**
	 * Writes each added version as one zip entry.
	 */
	private static class VersionsZipOutputStream extends ZipOutputStream
	{
		public VersionsZipOutputStream( OutputStream out )
		{
			super( out );
		}
		
		public void add(Version version) throws IOException
		{
			// The cleaned path is made unique per stream, so two versions with the same file path
			// still get separate entries.
			String zipPath = PathUtils.cleanPathForZip( version.getFilePath() );
			zipPath = uniquePaths.addUniqueAutoIncrement( zipPath );
			ZipEntry entry = new ZipEntry( zipPath );
			super.putNextEntry( entry );
			// A version with no content still gets an empty entry, and the entry is always closed
			// so the next add can start a new one.
			InputStream input = version.getContentStream();
			if ( input != null )
			{
				try
				{
					IOUtils.copy( input, this );
				}
				finally
				{
					IOUtils.closeQuietly( input );
				}
			}
			super.closeEntry();
		}
		
		/**
		 * One manager per stream, so paths are unique only within one zip.
		 */
		private final UniquePathManager uniquePaths = new UniquePathManager();
	}
}
