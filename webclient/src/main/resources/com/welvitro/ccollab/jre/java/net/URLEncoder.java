/*
 * Supplies java.net.URLEncoder to browser code through GWT's URL class. Only UTF-8 is accepted.
 */
package java.net;

import com.google.gwt.http.client.URL;

import java.io.UnsupportedEncodingException;

/**
 * The browser's form of java.net.URLEncoder for the web client's compiled JavaScript (GWT super-source): the client's
 * JVM branches name the JDK encoder, and in the browser the encoding is GWT's URL class, always UTF-8.
 */
public class URLEncoder
{
    public static String encode( String s )
    {
        // encodeQueryString escapes every reserved character and writes spaces as "+", as the JDK
        // encoder does.
        return URL.encodeQueryString( s );
    }

    public static String encode( String s, String enc ) throws UnsupportedEncodingException
    {
        // The charset name is compared without regard to case, so "utf-8" passes; any other name,
        // null included, throws.
        if ( !"UTF-8".equalsIgnoreCase( enc ) )
            throw new UnsupportedEncodingException( enc );
        return URL.encodeQueryString( s );
    }
}
