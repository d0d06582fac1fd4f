/*
 * Serves one rendered page of a document version as a JPEG, either raw or base64 encoded. doGet
 * checks for a logged-in user, loads the review and version by their ids, and serves the page only
 * when the user may see the review's content and the version belongs to that review. The page
 * stream comes from the engine's document provider. The session is always closed in the finally
 * block, whichever way the request ends.
 */
package com.welvitro.ccollab.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.binary.ZoomScale;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ImageReturnType;

/**
 * The page images of a document version, as the document converters render them (see
 * DocumentProvider), at "document?v=version&r=review&p=page&s=scale&t=type" (LegacyUIPlace): the
 * JPEG of the page (p counts from 1, as the web client counts them), as its bytes or, with
 * t=BASE64, as base64 text. The request parameters it shares with the data servlet
 * ("data/server?...&t=BASE64") are read here too.
 */
public final class DocumentPageServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /** The parameter naming how the image is returned (an ImageReturnType name). */
    private static final String IMAGE_RETURN_TYPE_PARAM = "t";

    /**
     * Sends the page of the version of a review that the user may see; 403 without a user, 404
     * for a version that is not in the review or a page the document doesn't have.
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        try
        {
            final User user = CollabReusable.getCurrentUser();
            if ( user == null )
            {
                response.sendError( HttpServletResponse.SC_FORBIDDEN, "Access to this content is restricted." );
                return;
            }
            final Engine engine = CollabReusable.getEngine( request );
            final Review review = engine.loadEngineObjectById( Review.class, Integer.parseInt( request.getParameter( "r" ) ) );
            final Version version = engine.loadEngineObjectById( Version.class, Integer.parseInt( request.getParameter( "v" ) ) );
            // A review the user may not read gets the same 404 as a missing one, so the answer
            // doesn't tell whether it exists; getVersion(version.getId()) ties the version to this
            // review, so a version id from another review is refused.
            if ( review == null || !review.canAccessContent( user ) || version == null || review.getVersion( version.getId() ) == null )
            {
                response.sendError( HttpServletResponse.SC_NOT_FOUND, "No such document in the review." );
                return;
            }
            // Pages are always fetched at ONEHUNDRED_PERCENT, and the try-with-resources closes
            // the stream whichever branch answers.
            try ( InputStream page = engine.getDocumentProvider().getPageData( version, ZoomScale.ONEHUNDRED_PERCENT,
                                                                                                       Integer.parseInt( request.getParameter( "p" ) ) ) )
            {
                if ( page == null )
                {
                    response.sendError( HttpServletResponse.SC_NOT_FOUND, "The document has no such page." );
                    return;
                }
                if ( getImageReturnType( request ) == ImageReturnType.BASE64 )
                {
                    response.setContentType( "text/plain" );
                    // The whole page is read into memory before encoding; base64 output is plain
                    // ASCII, so the US_ASCII bytes match the text exactly.
                    response.getOutputStream().write( Base64.getEncoder().encodeToString( IOUtils.toByteArray( page ) ).getBytes( StandardCharsets.US_ASCII ) );
                }
                else
                {
                    response.setContentType( "image/jpeg" );
                    // Streamed straight through without holding the whole page in memory.
                    IOUtils.copy( page, response.getOutputStream() );
                }
            }
        }
        finally
        {
            // Runs after every sendError and return above as well, so no path leaves the session
            // open.
            CollabReusable.closeSession( true );
        }
    }

    /**
     * How the request wants the image returned: as named by its "t" parameter, else (no or an
     * unknown name, e.g. from the command-line client) as the file's bytes.
     */
    public static ImageReturnType getImageReturnType( HttpServletRequest request )
    {
        // Matching is exact and case-sensitive against the enum names: t=BASE64 gives BASE64,
        // while t=base64 or no t at all falls through to BINARY.
        final String name = request.getParameter( IMAGE_RETURN_TYPE_PARAM );
        for ( ImageReturnType type : ImageReturnType.values() )
            if ( type.name().equals( name ) )
                return type;
        return ImageReturnType.BINARY;
    }
}
