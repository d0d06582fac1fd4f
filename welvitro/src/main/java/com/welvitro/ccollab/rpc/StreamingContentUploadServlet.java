/*
 * Receives a multipart upload, resolves the calling user, and hands the first uploaded file's
 * stream to ZipProcessor to be written into that user's engine large object store. The user comes
 * from CollabReusable's current user, falling back to authenticating the request itself; without
 * either the request is refused with 403. The temporary upload item is deleted whether processing
 * succeeds or throws, and success is an empty 200 response.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.AuthTicketFilter;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.upload.MultipartRequestWrapper;
import com.welvitro.upload.ZipProcessor;
import com.welvitro.util.WelvitroUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamingContentUploadServlet extends HttpServlet {
    private static final Log LOG = LogFactory.getLog( StreamingContentUploadServlet.class );
    private static final long serialVersionUID = -460081208256773663L;

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        final MultipartRequestWrapper wrapper = new MultipartRequestWrapper( req );
        User currentUser = CollabReusable.getCurrentUser();
        if( currentUser == null ) {
            // current user is not set, so re-authenticate from the request
            final AuthTicketFilter.RequestAuthenticator authenticator = new AuthTicketFilter.RequestAuthenticator( req, resp );
            currentUser = authenticator.getUserFromRequest();

            if( currentUser == null ) {
                resp.setStatus( HttpServletResponse.SC_FORBIDDEN );
                return;
            }
        }

        final Engine engine = currentUser.getEngine();
        final ILargeObjectStore store = engine.getLargeObjectStore();
        // Only the first file name is used, so any other files in the same request are never read.
        final String fileName = WelvitroUtils.getFirstObject( wrapper.getFileNames() );
        final FileItem uploadFile = wrapper.getUploadFile( fileName );
        final InputStream data = uploadFile.getInputStream();
        try {
            ZipProcessor.process( data, store );
        }
        finally {
            // Runs even when process throws, so the upload's temporary item is removed before the
            // exception reaches the container.
            uploadFile.delete();
        }

        resp.setStatus( HttpServletResponse.SC_OK );
        resp.setContentLength( 0 );
        // Zero content length plus closing the writer commits an empty body.
        resp.getWriter().close();
    }
}
