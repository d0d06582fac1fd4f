/*
 * Sends JSON requests over HttpURLConnection with an Authorization header fixed at construction,
 * opening a new connection for each call and disconnecting it afterwards. get, send and post all
 * go through the private send, which writes the body, reads the answer, logs the status, turns
 * answers outside 2xx into exceptions and parses the rest into a tree. getAllPages calls it in a
 * loop and gets the next-page link back through a one-element array. getBytes is a separate path
 * for raw content. The only state shared across instances is the static logging flag.
 */
package com.welvitro.ccollab.datamodel.remotesystem.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;

/**
 * Calls the JSON REST interface of a remote system with one Authorization header. Answers other
 * than 2xx, unreachable hosts and unreadable answers become RemoteSystemIntegrationExceptions.
 */
public class RemoteSystemHttpClient
{
    /**
     * A host that doesn't connect within 10 s, or stops sending for 30 s, fails with a "Can't
     * reach" exception instead of blocking the caller.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * Example: in `<u2>; rel="next", <u9>; rel="last"`, find() stops at the first match, and
     * group(1) gives u2.
     */
    private static final Pattern NEXT_LINK = Pattern.compile( "<([^>]+)>;\\s*rel=\"next\"" );

    /** The remote-system log (remote-system.log), written when detailed logging is on (see setLogging). */
    private static final Log rsLog = LogFactory.getLog( "rsLog" );
    /**
     * volatile, so a change made through setLogging is seen by requests running on other threads.
     */
    private static volatile boolean logging;

    private final ObjectMapper mapper = new ObjectMapper();
    private final String authorization;

    /** authorization: the value of the Authorization header, null for none. */
    public RemoteSystemHttpClient( String authorization )
    {
        this.authorization = authorization;
    }

    /** Basic authentication with the user (may be empty) and password or token. */
    public static RemoteSystemHttpClient basic( String user, String password )
    {
        // Example: user "a" and token "t" give "a:t" before Base64 encoding; a null user gives
        // ":t".
        String credentials = ( user == null ? "" : user ) + ":" + ( password == null ? "" : password );
        return new RemoteSystemHttpClient( "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    /** Whether the calls are logged to the remote-system log (SystemGlobals' detailed logging setting). */
    public static void setLogging( boolean enabled )
    {
        logging = enabled;
    }

    /** Bearer authentication with the token. */
    public static RemoteSystemHttpClient bearer( String token )
    {
        return new RemoteSystemHttpClient( "Bearer " + token );
    }

    /** The text as one path segment or query value. */
    public static String encode( String text )
    {
        try
        {
            // URLEncoder turns spaces into "+", which this replaces with "%20"; a literal "+" is
            // already "%2B". Example: "feature/a b" becomes "feature%2Fa%20b".
            return URLEncoder.encode( text, "UTF-8" ).replace( "+", "%20" );
        }
        catch ( IOException e )
        {
            // Every Java platform supports UTF-8, so this exception is not expected.
            throw new IllegalStateException( e );
        }
    }

    public JsonNode get( String url ) throws RemoteSystemIntegrationException
    {
        return send( "GET", url, null, null, null );
    }

    /** Sends the body (any object Jackson writes) as JSON with the method (POST, PUT, DELETE). */
    public JsonNode send( String method, String url, Object body ) throws RemoteSystemIntegrationException
    {
        return send( method, url, body, null, null );
    }

    /** POSTs the JSON text as it is, with the extra headers. */
    public JsonNode post( String url, String json, Map<String, String> headers ) throws RemoteSystemIntegrationException
    {
        return send( "POST", url, json, headers, null );
    }

    /**
     * The elements of a listing that the host splits into pages linked by a "Link: <url>;
     * rel="next"" header (GitHub, GitLab).
     */
    public List<JsonNode> getAllPages( String url ) throws RemoteSystemIntegrationException
    {
        List<JsonNode> elements = new ArrayList<JsonNode>();
        String next = url;
        while ( next != null )
        {
            // A fresh array for each page means a page without a next link leaves null, and the
            // loop ends.
            String[] nextLink = new String[1];
            // Each answer is iterated as the listing's elements, so the pages must be JSON arrays.
            for ( JsonNode element : send( "GET", next, null, null, nextLink ) )
                elements.add( element );
            next = nextLink[0];
        }
        return elements;
    }

    /** The answer to a GET as it is (e.g. a file's raw content). */
    public byte[] getBytes( String url ) throws RemoteSystemIntegrationException
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL( url ).openConnection();
            connection.setConnectTimeout( CONNECT_TIMEOUT_MILLIS );
            connection.setReadTimeout( READ_TIMEOUT_MILLIS );
            if ( authorization != null )
                connection.setRequestProperty( "Authorization", authorization );
            int status = connection.getResponseCode();
            log( "GET", url, status );
            if ( status < 200 || status >= 300 )
            {
                // getErrorStream can be null when the error answer has no body, and the message
                // then carries no detail.
                InputStream error = connection.getErrorStream();
                throw new RemoteSystemIntegrationException( "GET " + url + " answered " + status
                                                            + describe( error == null ? "" : IOUtils.toString( error, StandardCharsets.UTF_8 ) ) );
            }
            // No Accept header is set, so the content arrives as the host serves it.
            try ( InputStream in = connection.getInputStream() )
            {
                return IOUtils.toByteArray( in );
            }
        }
        catch ( RemoteSystemIntegrationException e )
        {
            throw e;
        }
        catch ( IOException e )
        {
            throw new RemoteSystemIntegrationException( "Can't reach " + url + ": " + e.getMessage(), e );
        }
        finally
        {
            if ( connection != null )
                connection.disconnect();
        }
    }

    /** body: JSON text, or an object Jackson writes; headers: extra ones, may be null. */
    private JsonNode send( String method, String url, Object body, Map<String, String> headers, String[] nextLink ) throws RemoteSystemIntegrationException
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL( url ).openConnection();
            connection.setConnectTimeout( CONNECT_TIMEOUT_MILLIS );
            connection.setReadTimeout( READ_TIMEOUT_MILLIS );
            connection.setRequestMethod( method );
            connection.setRequestProperty( "Accept", "application/json" );
            if ( authorization != null )
                connection.setRequestProperty( "Authorization", authorization );
            if ( headers != null )
                for ( Map.Entry<String, String> header : headers.entrySet() )
                    connection.setRequestProperty( header.getKey(), header.getValue() );
            if ( body != null )
            {
                // Without doOutput, getOutputStream would throw a ProtocolException.
                connection.setDoOutput( true );
                connection.setRequestProperty( "Content-Type", "application/json" );
                try ( OutputStream out = connection.getOutputStream() )
                {
                    // A String body is written raw; passing it to writeValue would wrap it as a
                    // quoted JSON string.
                    if ( body instanceof String )
                        out.write( ( (String) body ).getBytes( StandardCharsets.UTF_8 ) );
                    else
                        mapper.writeValue( out, body );
                }
            }
            // getResponseCode sends the request, with any body written above, and waits for the
            // status line.
            int status = connection.getResponseCode();
            // For statuses of 400 and above getInputStream would throw, so the error stream is
            // read instead, to get the host's message.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : IOUtils.toString( in, StandardCharsets.UTF_8 );
            log( method, url, status );
            // Example: a 404 with {"message":"Not Found"} becomes "GET <url> answered 404: Not
            // Found".
            if ( status < 200 || status >= 300 )
                throw new RemoteSystemIntegrationException( method + " " + url + " answered " + status + describe( text ) );
            // A Link header without a "next" entry sets the slot to null, which ends getAllPages.
            if ( nextLink != null && connection.getHeaderField( "Link" ) != null )
            {
                Matcher matcher = NEXT_LINK.matcher( connection.getHeaderField( "Link" ) );
                nextLink[0] = matcher.find() ? matcher.group( 1 ) : null;
            }
            // An empty answer, as with 204, gives an empty object, so callers' path() calls meet
            // missing nodes instead of null.
            return text.trim().isEmpty() ? mapper.createObjectNode() : mapper.readTree( text );
        }
        catch ( RemoteSystemIntegrationException e )
        {
            throw e;
        }
        catch ( IOException e )
        {
            // This catch covers malformed URLs, timeouts and answers that are not JSON, since
            // those parse errors are IOExceptions too.
            throw new RemoteSystemIntegrationException( "Can't reach " + url + ": " + e.getMessage(), e );
        }
        finally
        {
            if ( connection != null )
                connection.disconnect();
        }
    }

    private static void log( String method, String url, int status )
    {
        // Only the method, the URL and the status are logged, never the headers or bodies.
        if ( logging )
            rsLog.info( method + " " + url + " answered " + status );
    }

    /** The message an error answer gives (as JSON "message", "errorMessages" or "error"), else its start. */
    private String describe( String text )
    {
        try
        {
            // The result is checked for null, because readTree can give none for empty text.
            JsonNode answer = mapper.readTree( text );
            // The first of these fields present wins. A non-text value, such as Jira's
            // errorMessages array, is shown as its JSON, for example ["No project"].
            for ( String field : new String[] { "message", "errorMessages", "error" } )
                if ( answer != null && answer.has( field ) )
                    return ": " + ( answer.get( field ).isTextual() ? answer.get( field ).asText() : answer.get( field ).toString() );
        }
        catch ( IOException e )
        {
            // no JSON: the text itself follows
        }
        // Used both for text that isn't JSON, such as an HTML error page, and for JSON without
        // these fields; only the first 200 characters are kept.
        return text.isEmpty() ? "" : ": " + ( text.length() > 200 ? text.substring( 0, 200 ) : text );
    }
}
