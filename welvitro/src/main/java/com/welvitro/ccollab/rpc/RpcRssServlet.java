/*
 * Builds an RSS 0.91 feed for the user whose GUID is in parameter "u", choosing the feed by
 * parameter "m" and the item count by "n". The feed is rendered into a string buffer first, and
 * only after the session is closed is it written to the response with an exact UTF-8 content
 * length. Problems such as an unknown user, a login name in place of a GUID, a disabled account,
 * or a missing, unknown or administrator-only method are reported as an ErrorMessageFeed rather
 * than an HTTP error.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.ErrorMessageFeed;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.feeds.CollabFeedFixes;
import com.welvitro.ccollab.feeds.CollabFeedHashTag;
import com.welvitro.ccollab.feeds.CollabFeedHotFiles;
import com.welvitro.ccollab.feeds.CollabFeedNotifications;
import com.welvitro.feeds.IFeed;
import com.welvitro.feeds.RssV091;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class RpcRssServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
    /**
     * Used when "n" is missing or unparsable.
     */
    private static final int DEFAULT_NUM_ITEMS = 20;
    private static final boolean DUMP_ACTIVITY = false;

	@Override
	public void init() throws ServletException { } // dummy
	@Override
    public void destroy() { } // dummy
	
	@Override
	protected void service(HttpServletRequest request,            
			HttpServletResponse response) throws ServletException, IOException
	{
		ServletUtils.setNoCache( response );
		response.setContentType( "text/xml" );
		// Rendered into memory so the byte length can be set before the body is written.
		StringWriter html = new StringWriter();
	    
		CollabReusable.init( request );
		HtmlWriter out = new HtmlWriter( html, Browser.fromRequest( request ) );
		try
		{
			Engine engine = CollabReusable.getEngine( request );
			IFeed feed = getFeedFromRequest( engine, request );
			if ( feed != null )
			{
				int maxNumItems = NumberUtils.parseInteger( request.getParameter( "n" ), DEFAULT_NUM_ITEMS );
		    	new RssV091().write( out.getWriter(), feed, maxNumItems );
			}
		}
		finally
		{
	    	// Runs even when rendering fails; in that case the exception propagates and nothing
	    	// below is written.
	    	CollabReusable.closeSession( false );
		}
		
		// flush the writer
		out.flush();
		
		// print the prepared feed into servlet response
		StringBuffer buffer = html.getBuffer();
		// The encoding is set before getWriter so the writer encodes in UTF-8, matching the length
		// computed below.
		response.setCharacterEncoding( "UTF-8" );
		PrintWriter servletOutput = response.getWriter();
		// The length counts UTF-8 bytes, not characters: "é" is one character but 2 bytes.
		response.setContentLength( buffer.toString().getBytes( "UTF-8" ).length );
		servletOutput.print( buffer );
		servletOutput.flush();
	}
	
	
	private IFeed getFeedFromRequest( Engine engine, HttpServletRequest request )
	{
		String userParameter = request.getParameter( "u" );
		// Looked up by GUID first; a value that matches only a login name gets the changed-URL
		// message instead of the not-found one.
		User user = engine.userByGuid( userParameter );
		
		if ( user == null )
		{
			User userByLogin = engine.userByLogin( userParameter );
			if ( userByLogin != null )
			{
				return new ErrorMessageFeed( engine, "The requested feed is invalid.  " + 
						Product.current.getProductName() +
						" feeds URLs have changed.  You will need to update your subscription URL." );
			}
			else
				return new ErrorMessageFeed( engine, "The requested feed is invalid.  The user account for this feed could not be located.  Please double check the subscription URL." );
		}
		if ( !user.isActive() )
		{
			return new ErrorMessageFeed( engine, "The requested user account has been disabled.  If you believe this is an error, contact your " + Product.current.getProductName() + " system administrator. " );
		}
		
		String method = request.getParameter( "m" );
		if ( method == null )
		{
			return new ErrorMessageFeed( engine, "The requested feed does not contain a method.  Please double check the URL." );
		}
		else if ( "notifications".equals( method ) )
		{
			return new CollabFeedNotifications( user );
		}
		else if ( "fixfeed".equals( method )
				&& user.isAdministrator() )
		{
			return new CollabFeedFixes( user );
		}
        else if ("hotfiles".equals(method) && user.isAdministrator() )
        {
            return new CollabFeedHotFiles(engine);
        }
        else if ("hashtag".equals(method) && user.isAdministrator() )
        {
            String tag = request.getParameter("tag");
            // An absent or empty tag falls back to "#like".
            return new CollabFeedHashTag(engine, StringUtils.defaultIfEmpty(tag, "#like"));
        }
		else
		{
			return new ErrorMessageFeed( engine, "The requested feed method (" + method + ") is not valid.  Please double check the URL." );
		}
	}
}
