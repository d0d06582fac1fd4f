package com.welvitro.ccollab.webframework;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple servlet which redirects a GET request to another
 * location specified in the servlet initialization parameter 
 * named "url":
 * <pre>
 *   &lt;servlet&gt;
 *      <span style="color:red;">&lt;servlet-name&gt;Redirect&lt;/servlet-name&gt;</span>
 *      &lt;servlet-class&gt;com.welvitro.ccollab.webframework.RedirectServlet&lt;/servlet-class&gt;
 *      &lt;init-param&gt;
 *         <span style="color:red;">&lt;param-name&gt;url&lt;/param-name&gt;</span>
 *         &lt;param-value&gt;<span style="color:red;">/ccollab/my.servlet.url</span>&lt;/param-value&gt;
 *      &lt;/init-param&gt;
 *   &lt;/servlet&gt;
 *   
 *   &lt;servlet-mapping&gt;
 *      &lt;servlet-name&gt;<span style="color:red;">Redirect</span>&lt;/servlet-name&gt;
 *      &lt;url-pattern&gt;<span style="color:red;">/urlToServlet</span>&lt;/url-pattern&gt;
 *   &lt;/servlet-mapping&gt;
 * </pre> 
 * 
 */
public class RedirectServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static final String URL_PARAM = "url";
	String url = null;
	
	@Override
	public void init( ServletConfig config ) throws ServletException
	{
		// The target is read once at startup, so a missing "url" init-param fails servlet
		// initialization instead of each request.
		url = config.getInitParameter( URL_PARAM );
		if( url == null ) {
			throw new ServletException( "init-param: " + URL_PARAM + " is required" );
		}
	}
	
	/**
	 * Redirect initialization url
	 * 
	 */
	protected void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
	{
		// if there's a "page" parameter, forward everything to /go, otherwise
		// redirect to the configured url
		if (!Strings.isNullOrEmpty( req.getParameter("page"))) {
			// A non-empty "page" parameter marks a controller request. It is forwarded server-side
			// to /go with its parameters intact instead of being redirected.
			RequestDispatcher dispatcher = req.getRequestDispatcher( "/go" );
			dispatcher.forward( req, res );
		}
		else {
			// Every other GET goes to the fixed configured url, and the incoming query string is
			// not carried over.
			res.sendRedirect( url ); 
		}
	}
}
