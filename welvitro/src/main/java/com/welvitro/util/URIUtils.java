/*
 * Static helpers. One rejects URLs that are not http or https or that lack a host; the other
 * removes the last segment of a slash-separated path string.
 */
package com.welvitro.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL and URI-path helpers.
 */
public final class URIUtils
{
    private URIUtils()
    {
    }

    /**
     * Accepts only absolute http and https URLs that name a host.
     *
     * @throws MalformedURLException naming what is wrong
     */
    public static void validateUrl( URL url ) throws MalformedURLException
    {
        final String protocol = url.getProtocol();
        // The comparison ignores case, so "HTTPS" passes as well.
        if ( !"http".equalsIgnoreCase( protocol ) && !"https".equalsIgnoreCase( protocol ) )
            throw new MalformedURLException( "the protocol must be http or https, not " + protocol );
        if ( Strings.isNullOrEmpty( url.getHost() ) )
            throw new MalformedURLException( "no host name in " + url );
    }

    /**
     * The path one level up: "/a/b" gives "/a", "/a/b/" gives "/a", "/a" gives "/", and "/" or a
     * path without '/' gives "".
     */
    public static String getParentUri( String path )
    {
        String p = path;
        // Drops one trailing slash, so "/a/b/" is handled like "/a/b". The length test keeps "/"
        // itself intact. A null path throws NullPointerException here.
        if ( p.length() > 1 && p.endsWith( "/" ) )
            p = p.substring( 0, p.length() - 1 );
        final int slash = p.lastIndexOf( '/' );
        // No slash means no parent, for example "a" gives "". The root "/" also gives "" because
        // it has none.
        if ( slash < 0 || "/".equals( p ) )
            return "";
        // Only the leading slash is left, as in "/a" where slash is 0, so the parent is the root.
        if ( slash == 0 )
            return "/";
        return p.substring( 0, slash );
    }
}
