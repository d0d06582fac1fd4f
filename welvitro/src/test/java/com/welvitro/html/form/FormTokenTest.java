/*
 * Checks that a form asked to save its token against a request whose session is unavailable
 * returns null and does not throw.
 */
package com.welvitro.html.form;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class FormTokenTest
{
    /** The Logout page prints its forms after the session is gone and the response is under way: no token, no failure. */
    @Test
    void noTokenWithoutASession()
    {
        // Every request method, getSession included, throws the exception a container raises once
        // the response is committed, so any request call saveToken makes fails.
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance( HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> {
                throw new IllegalStateException( "Cannot create a session after the response has been committed" );
            } );
        final Form form = new Form();
        form.setName( "pageVariables" );
        assertNull( form.saveToken( request ) );
    }
}
