/*
 * Gives controllers a replaceable PageState object. Page-state registration, overrides, and
 * request, response and session lookups are all forwarded to it. `getUrlToSelf` turns the state
 * variables plus caller overrides into a relative "go?" URL for linking back to the same page.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract Controller (or other state-bearing class) that keeps page state and builds URLs from it.
 */
public abstract class HasPageState {
    public HasPageState() {
    }

    /**
     * Starts with a fresh PageState, so the delegating methods work before `setPageState` is
     * called. Replacing it later redirects all of them to the new object.
     */
    private PageState state = new PageState();

    protected void setPageState(PageState state) {
        this.state = state;
    }

    public PageState getPageState() {
        return state;
    }

    protected final String registerPageState(String name, String defaultValue) {
        return state.registerPageState(name, defaultValue);
    }

    protected final int registerPageStateInteger(String name, int defaultValue) {
        return state.registerPageStateInteger(name, defaultValue);
    }

    protected final void registerPageStateForm(Form form) {
        state.registerPageStateForm(form);
    }

    public final void overridePageState(String name, String value) {
        state.overridePageState(name, value);
    }

    public final void overridePageStateInteger(String name, Integer value) {
        state.overridePageStateInteger(name, value);
    }

    public final HttpServletRequest getRequest() {
        return state.getRequest();
    }

    public final HttpServletResponse getResponse() {
        return state.getResponse();
    }

    public final HttpSession getHttpSession() {
        return state.getHttpSession();
    }


    /**
     * Defaults to adding the current state to the URL. This default behavior can be overridden by providing a
     * non-null overrides key.
     *
     * @param overrides optional argument override default state values
     * @return escaped url
     */
    public final String getUrlToSelf(Map<String, String> overrides) {
        // The caller's map is modified: state variables it lacks are added to it, and its own
        // entries win. For example, state {page=Review, id=5} with overrides {id=7} gives
        // "go?page=Review&id=7". Parameter order follows the map's iteration order.
        if (overrides == null)
            overrides = new HashMap<String, String>();
        for (Map.Entry<String, String> pair : state.getStateVariables().entrySet()) {
            String key = pair.getKey();
            if (!overrides.containsKey(key))
                overrides.put(key, pair.getValue());
        }

        StringBuilder url = new StringBuilder(30);
        boolean needsSeparator = false;
        url.append("go?");
        for (Map.Entry<String, String> pair : overrides.entrySet()) {
            // Empty or null values are skipped, so overriding a key with "" drops that state
            // variable from the URL. With nothing left, the result is "go?".
            if (StringUtils.isEmpty(pair.getValue()))
                continue;
            if (needsSeparator)
                url.append('&');
            url.append(pair.getKey());
            url.append('=');
            // Only the values are URL-encoded; the keys are appended as they are.
            url.append(HtmlWriter.urlEncode(pair.getValue()));
            needsSeparator = true;
        }

        return url.toString();
    }

}
