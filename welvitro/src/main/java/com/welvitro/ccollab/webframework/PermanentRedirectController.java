package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletResponse;

/**
 * Issues 301-style redirects.
 */
public abstract class PermanentRedirectController extends Controller
{
    /**
     * @return the URL location to redirect to, absolute or relative to the application.
     */
    protected abstract URI getRedirect();

    @Override
    public final void emitResponse() throws IOException, CollabException
    {
        HttpServletResponse response = getResponse();
        // A 301 marks the move as permanent. The target goes in the Location header, and no body
        // is written.
        response.setStatus( HttpServletResponse.SC_MOVED_PERMANENTLY );
        response.setHeader( "Location", URI.create( getContextUrl( "" ) ).resolve( getRedirect() ).toString() );
    }

}
