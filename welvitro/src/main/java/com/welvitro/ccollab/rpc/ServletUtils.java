/*
 * Sets caching and download headers on servlet responses and formats a request summary for logs.
 * The two cache helpers are separate choices: setNoCache forbids storing and forces revalidation,
 * while setPrivateCache keeps responses private but gives them an expiry one week ahead.
 * setAttachment builds its header through encodeContentDisposition.
 */
package com.welvitro.ccollab.rpc;

import java.security.Principal;
import java.text.MessageFormat;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParameterList;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ServletUtils {
	/**
	 * 7*24*60*60*1000 = 604,800,000 milliseconds, which still fits in int arithmetic before being
	 * widened to long.
	 */
	private static final long MILLIS_PER_WEEK = 7 * 24 * 60 * 60 * 1000;

	public static void setNoCache( HttpServletResponse response ) {
		response.setHeader( "Expires", "Tue, 31 Dec 1997 23:59:59 GMT" );
		response.setHeader( "Pragma", "private" );
		response.setHeader( "Cache-Control", "private, no-store" );
		// addHeader rather than setHeader, so Cache-Control carries both values instead of
		// must-revalidate replacing private, no-store.
		response.addHeader( "Cache-Control", "must-revalidate" );
	}

	public static void setPrivateCache( HttpServletResponse response ) {
		response.setHeader( "Pragma", "private" );
		response.setHeader( "Cache-Control", "private, no-store" );
		// Expires is computed from the clock at each call, so it always lies one week after the
		// response is built.
		response.setDateHeader( "Expires", System.currentTimeMillis() + MILLIS_PER_WEEK );
	}

	public static void setAttachment( HttpServletResponse response, String filename ) {
		response.setHeader( "Content-Disposition", encodeContentDisposition( "attachment", filename ) );
	}

	public static String encodeContentDisposition( String disposition, String filename ) {
		final ParameterList pl = new ParameterList();
		// Gives JavaMail the charset to use should it encode the filename parameter.
		pl.set( "filename", filename, "UTF-8" );
		final ContentDisposition cd = new ContentDisposition( disposition, pl );
		return cd.toString();
	}

   public static String getDebugString( final HttpServletRequest request ){
      Principal userPrincipal = request.getUserPrincipal();
      // MessageFormat prints a null argument as the text null, so a missing query string, user or
      // principal shows up that way instead of failing.
      return MessageFormat.format( "url: {0}\n" +
                                   "query: {1}\n" +
                                   "remote address: {2}\n" +
                                   "remote host: {3}\n" +
                                   "remote user: {4}\n" +
                                   "user principal: {5}",
                                   request.getRequestURI(),
                                   request.getQueryString(),
                                   request.getRemoteAddr(),
                                   request.getRemoteHost(),
                                   request.getRemoteUser(),
                                   userPrincipal == null ? null : userPrincipal.getName() );
   }
}
