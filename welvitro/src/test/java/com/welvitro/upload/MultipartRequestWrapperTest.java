/*
 * Tests MultipartRequestWrapper on a hand-built multipart/form-data body, fed through a dynamic
 * proxy of HttpServletRequest. The part helper writes one form part with the fixed boundary. The
 * request helper answers only the request methods listed in its switch and returns null for all
 * others. The test checks that form fields join the query parameters, that files are kept by field
 * name, and that a body with no closing boundary is refused.
 */
package com.welvitro.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class MultipartRequestWrapperTest
{
    /**
     * This must match the boundary in the Content-Type header; each part starts with "--" plus it,
     * and the body ends with "--" plus it plus "--".
     */
    private static final String BOUNDARY = "XyZ";

    @Test
    void formFieldsBecomeParametersAndFilesAreKeptByField() throws Exception
    {
        // The two title parts give two values, and the part with an empty file name and no content
        // is a file field with nothing uploaded. The é checks UTF-8 decoding.
        final String body = part( "title", null, "Caf\u00e9" ) + part( "title", null, "second" )
                            + part( "logo", "logo.png", "PNGDATA" ) + part( "empty", "", "" ) + "--" + BOUNDARY + "--\r\n";
        final MultipartRequestWrapper wrapper = new MultipartRequestWrapper( request( body ) );

        assertEquals( "Caf\u00e9", wrapper.getParameter( "title" ) );
        assertArrayEquals( new String[] { "Caf\u00e9", "second" }, wrapper.getParameterValues( "title" ) );
        // The page parameter comes from the request's parameter map, not from the body, and stays
        // visible.
        assertEquals( "1", wrapper.getParameter( "page" ) );
        assertEquals( Collections.singletonList( "logo" ), wrapper.getFileNames() );
        assertEquals( "logo.png", wrapper.getUploadFile( "logo" ).getName() );
        assertEquals( "PNGDATA", IOUtils.toString( wrapper.getFilesMap().get( "logo" ).getInputStream(), StandardCharsets.UTF_8 ) );
        // The empty upload is not kept, which is why logo is the only file name.
        assertNull( wrapper.getUploadFile( "empty" ) );

        // This body lacks the final boundary line, so reading runs out inside a part and fails.
        assertThrows( IOException.class, () -> new MultipartRequestWrapper( request( part( "cut", null, "the body ends before its closing boundary" ) ) ) );
    }

    private static String part( String name, String fileName, String content )
    {
        // Only a file part gets a filename and content type, and every part ends with CRLF before
        // the next boundary.
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
               + ( fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream" )
               + "\r\n\r\n" + content + "\r\n";
    }

    /** A POST request with the body, the form's query parameter page=1 and UTF-8 as its encoding. */
    private static HttpServletRequest request( String body )
    {
        // The body is encoded once, so the length answers and the stream agree even though é takes
        // two bytes.
        final byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
        final ByteArrayInputStream in = new ByteArrayInputStream( bytes );
        final ServletInputStream stream = new ServletInputStream()
        {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener( ReadListener listener ) { }
        };
        return (HttpServletRequest) Proxy.newProxyInstance( HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            ( proxy, method, args ) -> {
                switch ( method.getName() )
                {
                    case "getMethod": return "POST";
                    case "getContentType": return "multipart/form-data; boundary=" + BOUNDARY;
                    case "getCharacterEncoding": return "UTF-8";
                    case "getContentLength": return bytes.length;
                    case "getContentLengthLong": return (long) bytes.length;
                    // Only the content-length header is answered, and args[0] is the header name.
                    case "getHeader": return "content-length".equalsIgnoreCase( (String) args[ 0 ] ) ? String.valueOf( bytes.length ) : null;
                    case "getInputStream": return stream;
                    case "getParameterMap": return Collections.singletonMap( "page", new String[] { "1" } );
                    // Every other method returns null; one with a primitive return type would
                    // throw a NullPointerException through the proxy.
                    default: return null;
                }
            } );
    }
}
