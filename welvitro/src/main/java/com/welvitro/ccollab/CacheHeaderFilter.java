/*
 * Sets caching headers on every HTTP response before passing the request down the filter chain.
 * URIs that contain ".nocache." in any letter case are marked no-store and expire now. Everything
 * else is cached privately for the configured number of seconds. Non-HTTP responses pass through
 * with no headers added.
 */
package com.welvitro.ccollab;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/*
 * This ensures that our resources are properly cached down to that client.
 */
public class CacheHeaderFilter implements Filter
{
    private int timeoutSeconds;

    public void init( FilterConfig filterConfig ) throws ServletException
    {
        // The "timeout" init parameter is required; if it is missing or not an integer, parseInt
        // throws and the filter fails to initialize.
        timeoutSeconds = Integer.parseInt( filterConfig.getInitParameter( "timeout" ) );
    }

    public void doFilter( ServletRequest request, ServletResponse response, FilterChain filterChain ) throws IOException,
                                                                                                             ServletException
    {
        if( response instanceof HttpServletResponse )
        {
            HttpServletResponse httpResponse = ( HttpServletResponse ) response;

            if( request instanceof HttpServletRequest &&
                StringUtils.containsIgnoreCase( ( (HttpServletRequest) request ).getRequestURI(), ".nocache." ) )
            {
                httpResponse.setHeader( "Cache-Control", "private, no-store, max-age=0, must-revalidate" );
                httpResponse.setDateHeader( "Expires", System.currentTimeMillis() );
            }
            else
            {
                httpResponse.setHeader( "Cache-Control", "private, max-age=" + timeoutSeconds );
                // The 1000L forces long arithmetic; with a timeout of 3,000,000 seconds, int
                // multiplication would overflow past 2,147,483,647.
                httpResponse.setDateHeader( "Expires", System.currentTimeMillis() + ( timeoutSeconds * 1000L ) );
                httpResponse.setHeader( "Pragma", "public" );
            }
        }

        // Headers are set before the chain runs, so downstream filters or servlets may still
        // replace them.
        filterChain.doFilter( request, response );
    }

    public void destroy()
    {
    }

}
