/*
 * Builds each AJAX reply as one JSON object of the shape {control:{delayMillis}, result:{...}}.
 * print is final and fixes this shape: subclasses fill the result through printResult and supply a
 * refresh interval, which the control section raises to the system minimum. getRequestThrottle
 * keeps one RequestGovernor per token in a map that is stored as a session attribute and created
 * the first time it is needed.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.html.Browser;
import com.welvitro.html.form.IFormResult;
import com.welvitro.io.JsonWriter;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public abstract class AjaxControllerBase extends JsonControllerBase
{
    private static final String AJAX_THROTTLE_ATTRIBUTE = "ajax-throttle";
    private static final int DEFAULT_REQUESTS_PER_MINUTE = 20;

    @Override
    public final void print( JsonWriter json ) throws IOException, CollabException
    {
        Browser browser = Browser.fromRequest(getRequest());

        json.printObjectStart();
        json.printPropertyKey("control");
        json.printObjectStart();
        emitControlSection(json);
        json.printObjectEnd();
        json.printPropertyKey("result");
        json.printObjectStart();
        printResult(json, browser);
        json.printObjectEnd();
        json.printObjectEnd();
    }

    protected abstract void printResult( JsonWriter json, Browser browser ) throws IOException;

    protected abstract long getRefreshIntervalMillis();

    protected final void emitFormErrors( JsonWriter json, IFormResult result ) throws IOException
    {
        final String[] messages = result.getMessages();
        // When there are no messages, the errors key is left out of the reply.
        if (!ArrayUtils.isEmpty(messages))
        {
            json.printPropertyKey("errors");
            json.printArray(messages);
        }
    }

    protected final RequestGovernor getRequestThrottle( String token )
    {
        final HttpSession session = getRequest().getSession();
        Map<String, RequestGovernor> throttles;
        // Locking on the session object makes the check-then-create of the map one step, so
        // concurrent callers holding the same session object share one map.
        synchronized (session)
        {
            throttles = (Map<String, RequestGovernor>)session.getAttribute(AJAX_THROTTLE_ATTRIBUTE);
            if (throttles == null)
            {
                throttles = new HashMap<String, RequestGovernor>();
                session.setAttribute(AJAX_THROTTLE_ATTRIBUTE, throttles);
            }
        }

        // A second lock on the map guards its get-then-put, because HashMap does no locking
        // itself.
        synchronized (throttles)
        {
            RequestGovernor governor = throttles.get(token);
            if (governor == null)
            {
                // The limit is read from a system property, with 20 as the default argument.
                final int requestsPerMinute = NumberUtils.parseInteger(System.getProperty("smartbear.chat.request.limit"), DEFAULT_REQUESTS_PER_MINUTE);
                // The first argument is 60 * 1000 = 60000 ms, one minute, which matches the
                // per-minute limit.
                governor = new RequestGovernor(60 * 1000L, requestsPerMinute);
                throttles.put(token, governor);
            }
            return governor;
        }
    }

    private void emitControlSection( JsonWriter json ) throws IOException
    {
        long refreshInterval = getRefreshIntervalMillis();
        // The minimum is scaled by 1000 to milliseconds. For example, a subclass asking for 500 ms
        // with a minimum of 2 gets delayMillis 2000.
        long minRefreshInterval = 1000L * engine.getSystemGlobals().getMinimumRefreshInterval();
        json.printProperty("delayMillis", Long.toString(Math.max(refreshInterval, minRefreshInterval)));
    }
}
