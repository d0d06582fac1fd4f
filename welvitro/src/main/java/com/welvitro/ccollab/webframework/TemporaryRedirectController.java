package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletResponse;

/**
 * Issues 302-style redirects.
 */
public abstract class TemporaryRedirectController extends Controller
{
    /**
     * @return the URL location to redirect to, absolute or relative to the application.
     */
    protected abstract URI getRedirect();

    @Override
    public final void emitResponse() throws IOException, CollabException
    {
        HttpServletResponse response = getResponse();
        // A 302 tells clients to keep using the original URL for later requests. No body is
        // written.
        response.setStatus( HttpServletResponse.SC_MOVED_TEMPORARILY );
        response.setHeader( "Location", URI.create( getContextUrl( "" ) ).resolve( getRedirect() ).toString() );
    }

}
