package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.component.ErrorsAndMessages;
import com.welvitro.ccollab.webframework.AjaxControllerBase;
import com.welvitro.ccollab.webframework.Component;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.RequestGovernor;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.io.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ajax Controller that refreshes several components and sends the result back as a JSON object.
 * The <code>hostPage</code> parameter identifies the controller that "hosts" the requesting
 * components.  The <code>component</code> parameter is a comma separated list of component names.
 * <p/>
 * The resulting JSON object contains a "control" object, which may contain:
 * <ul>
 * <li> reload: present and true if the page should be fully reloaded. </li>
 * <li> autoupdate: present and false if one or more components do not allow auto refresh. </li>
 * </ul>
 * <p/>
 * If the page is not reloaded and all components allow auto refresh, a "components" object follows,
 * holding for each component whose fingerprint has changed an object of the following form:
 * <pre>
 * "componentName": { "fingerPrint": "abcdef", "content": "<div>...</div>" }
 * </pre>
 */
public class CompositeComponentUpdate extends AjaxControllerBase {
    /**
     * Our log.
     */
    private static final Log LOG = LogFactory.getLog( CompositeComponentUpdate.class );

    /**
     * Name of parameter containing host page name.
     */
    private static final String HOST_PAGE_PARAM = "hostPage";

    /**
     * Key for the control.
     */
    private static final String JSON_CONTROL = "control";

    /**
     * Key for reload request.
     */
    private static final String JSON_RELOAD = "reload";

    /**
     * Key for autoupdate request.
     */
    private static final String JSON_AUTOUPDATE = "autoupdate";

    /**
     * Key for list of components.
     */
    private static final String JSON_COMPONENTS = "components";

    /**
     * Key for fingerPrint of component.
     */
    private static final String JSON_FINGER_PRINT = "fingerPrint";

    /**
     * Key for client side content.
     */
    private static final String JSON_CONTENT = "content";

    /**
     * The components.  As given by the client side.
     */
    private Set<Component> components;

    /**
     * The host page of components.  As given by the client side.
     */
    private String hostPage;

    /**
     * Flag for client side that we must reload host page.
     */
    private boolean reload;

    /**
     * Flag that all components allow auto refresh.
     */
    private boolean canAutoRefresh;


    public boolean isUserActivityUpdatedOnLoad() {
        return false;
    }


    /**
     * Registers the host page parameter.
     */
    protected void registerPageState() {
        hostPage = registerPageState( HOST_PAGE_PARAM, null );
    }


    protected void createForms() {
        // None
    }


    /**
     * @see com.welvitro.ccollab.webframework.Controller#getRefreshIntervalMillis()
     */
    protected long getRefreshIntervalMillis() {
        // The interval is the minimum interval scaled by the throttle's multiplier and rounded up
        // to whole milliseconds. For example, 5 s × 1.5 gives 7500 ms.
        int minimumInterval = getEngine().getSystemGlobals().getMinimumRefreshInterval();
        RequestGovernor throttle = getRequestThrottle( "CompositeComponentUpdate" );
        double multiplier = throttle.request();
        double seconds = minimumInterval * multiplier;
        return (long) Math.ceil( seconds * 1000 );
    }

    public Set<? extends Component> getComponents() {
        if ( components == null ) {
            // Component names arrive as a comma-separated list defaulting to "". An empty value
            // loads nothing, "a,,b" yields a and b, and names that fail to load are skipped.
            String componentNames = registerPageState( "component", "" );

            // Load the requested components
            components = new HashSet<>( super.getComponents() );
            for( String componentName: StringUtils.split( componentNames, ',' ) ) {
                Component component = Component.load( componentName );
                if ( component != null ) {
                    components.add( component );
                }
            }
        }
        return components;
    }

    public Controller doPageLoad(boolean fillFormSuccessful) throws CollabException {
        // On a submit, the client is handed the host page controller, resolved by its simple class
        // name within this package. Unknown names are logged and yield null.
        if ( wasFormSubmitted() ) {
            try {
                Class controllerClass = Class.forName( "com.welvitro.ccollab.controllers." + hostPage );
                return Controller.loadByClass( controllerClass );
            } catch ( ClassNotFoundException e ) {
                LOG.error( "Could not load host page controller: " + hostPage, e );
                return null;
            }
        } else {
            // A redirect from the regular page load means the client must reload
            reload = super.doPageLoad( fillFormSuccessful ) != null;
            return null;
        }
    }

    protected void printResult(JsonWriter json, Browser browser) throws IOException {
        json.printPropertyKey( JSON_CONTROL );
        // printControl must run first, because it sets canAutoRefresh, which decides below whether
        // components are sent.
        printControl( json );

        if ( reload ) {
            return;
        }

        if ( canAutoRefresh ) {
            json.printPropertyKey( JSON_COMPONENTS );
            try {
                printComponents( json );
            } catch ( CollabException e ) {
                throw new IOException( e );
            }
        }
    }

    private void printControl(JsonWriter json) throws IOException {
        json.printObjectStart();

        if ( reload ) {
            json.printProperty( JSON_RELOAD, true );
        }

        // Reset on every call. With no components, auto refresh stays allowed.
        canAutoRefresh = true;
        for( Component component: getComponents() ) {
            if ( !component.canAutoRefresh() ) {
                // One component not allowing it disables auto refresh for all.
                json.printProperty( JSON_AUTOUPDATE, false );
                canAutoRefresh = false;
                break;
            }
        }

        json.printObjectEnd();
    }


    private void printComponents(JsonWriter json) throws IOException, CollabException {
        json.printObjectStart();
        Browser browser = Browser.fromRequest( getRequest() );
        for( Component component: getComponents() ) {
            // Error and message components receive this request's encoded errors, warnings and
            // messages before they are fingerprinted and rendered.
            if ( component instanceof ErrorsAndMessages ) {
                ErrorsAndMessages em = (ErrorsAndMessages) component;
                em.setErrorsAndMessages( getEncodedErrors(), getEncodedWarnings(), getEncodedMessages() );
            }
            printComponentPropertyIfChanged( component, json, browser );
        }
        json.printObjectEnd();
        json.flush();
    }


    /**
     * Looks at client state, determines if the component is still valid and prints into {@code json} sub-object
     * with the component's name as the key if the content has changed since last time.
     *
     * @param component the component to print
     * @param json      the destination of JSON output
     * @param browser   browser description for context of {@code component.emit()}
     * @throws IOException for errors with {@code json}
     */
    private void printComponentPropertyIfChanged(Component component, JsonWriter json, Browser browser) throws IOException, CollabException {
        String componentName = component.getName();

        /*
         * Get the previous fingerprint, if one exists. This fingerprint will exist if this component was
         * previously rendered on the client side.
         */
        String oldFingerPrint = registerPageState( componentName + "_fingerPrint", null );

        // Generate the new fingerprint. If the component is no longer valid, just toss it and continue
        String fingerPrint;
        try {
            fingerPrint = component.getFingerPrint();
        } catch ( CollabException e ) {
            LOG.error( "Error calculating fingerprint for component " + component.getName(), e );
            // A failing component is left out of the response, and the other components are still
            // processed.
            return;
        }

        if ( StringUtils.equals( oldFingerPrint, fingerPrint ) ) {
            // Fingerprints match, so no need to resend the data.
            return;
        }

        // Fingerprints don't match, so render to a temporary buffer, then send out to json
        StringWriter contentBuffer;
        try {
            // The component is rendered into a buffer first, so a failure during emit leaves no
            // half-written property in the JSON.
            contentBuffer = new StringWriter();
            component.emit( new HtmlWriter( contentBuffer, browser ) );
        } catch ( CollabException e ) {
            LOG.error( "Error generating content for component " + component.getName(), e );
            return;
        }

        // Finally, write into json
        json.printPropertyKey( componentName );
        json.printObjectStart();
        json.printProperty( JSON_FINGER_PRINT, fingerPrint );
        json.printProperty( JSON_CONTENT, contentBuffer.toString() );
        json.printObjectEnd();
    }

    /**
     * Writes a small chunk of JS used to activate component refresh.
     *
     *
     * @param out the JS print
     * @param hostPage the host page to which this request reports.
     * @throws IOException if it chokes
     */
    public static void printComponentRefreshSetup(HtmlWriter out, Controller hostPage) throws IOException {
        // Stores the host page name in page state, so later refresh requests carry it back as the
        // hostPage parameter.
        hostPage.overridePageState( HOST_PAGE_PARAM, hostPage.getName() );

        out.printJavaScriptStart();
        out.println( "Ext.onReady( function () {" );
        int minimumInterval = hostPage.getEngine().getSystemGlobals().getMinimumRefreshInterval();
        // Seconds are converted to milliseconds in long arithmetic, e.g. 30 becomes 30000. The
        // starting interval ignores the throttle multiplier.
        out.println( "   SmartBear.util.ComponentUpdate.SINGLETON.startRefresh( " + minimumInterval * 1000L + " );" );
        out.println( "});" );
        out.printJavaScriptEnd();
    }
}
