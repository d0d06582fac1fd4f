package com.welvitro.ccollab.webframework;

import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Maintains and registers a set of key-value pairs (with string values) used to store and later restore
 * various HTTP inputs, like form fields, once an HTTP request is about to be served.
 * Inputs are registered to the page context via {@link #registerPageState(String, String)} and restored
 * later via {@link #getStateVariables()}
 */

public class PageState
{
    /**
     * Must be called before any registerPageState call, which reads parameters from this request.
     */
    public void setHttpContext( HttpServletRequest request, HttpServletResponse response, HttpSession session )
    {
            this.request = request;
            this.response = response;
            this.session = session;
    }


    /**
     * @return map of page state variables that have been set.
     */
    public final Map<String, String> getStateVariables()
    {
        // Returns the live map rather than a copy, so writes by callers change this page state
        // directly.
        return pageState;
    }

    // Methods used by sub-pages

    /**
     * Registers a page state value. If a value with the given name is already registered,
     * then that value is used. Otherwise, if there is a request parameter with the given name
     * (or with the "pv_" prefixed name), then that value is used. If nothing is found, then the
     * provided default value is used.
     * <p/>
     * Once a value is registered with the controller, then the value will be used for later serialization of that page.
     *
     * @return The value already registered, selected from the request, or the default value.
     */
    protected final String registerPageState( String name, String defaultValue )
    {
        // An already registered value wins over both the request and the default, so the first
        // registration of a name fixes its value.
        String existingValue = getStateVariables().get( name );
        if( existingValue != null )
            return existingValue;

        // Lookup order is the plain request parameter, then the "pv_"-prefixed parameter, then the
        // default. An empty parameter string still counts as found.
        String result = defaultValue;
        String request = getRequest().getParameter( name );
        if( request == null ) {
            // try to look up a page variable from the request
            request = getRequest().getParameter( "pv_" + name );
        }
        if( request != null )
            result = request;

        // The chosen value, even a null default, is stored so that later calls return it
        // unchanged.
        getStateVariables().put( name, result );
        return result;
    }

    public final int registerPageStateInteger( String name, int defaultValue )
    {
        String result = registerPageState( name, String.valueOf( defaultValue ) );
        // Non-numeric text falls back to the default: "abc" with default 5 returns 5, while the
        // stored state keeps "abc".
        return NumberUtils.toInt( result, defaultValue );
    }

    protected final void registerPageStateForm( Form form )
    {
        // An input's default value applies only when neither the state nor the request already has
        // that input's name.
        final List inputs = form.getInputs( false );
        final Iterator iter = inputs.iterator();
        while( iter.hasNext() ) {
            IFormInput input = (IFormInput)iter.next();
            registerPageState( input.getName(), input.getDefaultValue() );
        }
    }

    /**
     * Unlike registerPageState, this replaces any value already registered.
     */
    protected final void overridePageState( String name, String value )
    {
        pageState.put( name, value );
    }

    protected final void overridePageStateInteger( String name, Integer value )
    {
        // value must not be null, because unboxing null throws NullPointerException.
        overridePageState( name, Integer.toString( value.intValue() ) );
    }

    public final HttpServletRequest getRequest()
    {
        return request;
    }

    public final HttpServletResponse getResponse()
    {
        return response;
    }

    public final HttpSession getHttpSession()
    {
        return session;
    }

    // INTERNAL

    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    private HttpSession session;


    private HashMap<String, String> pageState = new HashMap<String, String>();
}
