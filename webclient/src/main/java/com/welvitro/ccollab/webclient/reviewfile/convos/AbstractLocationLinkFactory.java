/*
 * Turns regex matches in text into in-page links that select a location in the review file instead
 * of leaving the page. Each instance registers itself in a static map under its identity hash
 * code, and the links it makes carry that key and an encoded locator. A click runs the
 * window-level selectLocator function, which the static initializer exports in client code and
 * which calls the static selectLocator. That method finds the factory and fires a
 * LocatorSelectedEvent on its event bus. Subclasses supply the locator, and dispose must be called
 * once the links are gone.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos;

import com.google.common.collect.Maps;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.web.bindery.event.shared.EventBus;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.impl.LocatorParamCodec;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.webclient.common.linkify.AbstractRegexLinkFactory;
import com.welvitro.ccollab.webclient.common.linkify.ILinkFactory;
import com.welvitro.ccollab.webclient.reviewfile.LocatorSelectedEvent;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class AbstractLocationLinkFactory extends AbstractRegexLinkFactory implements ILinkFactory {

    private static final Logger LOGGER = Logger.getLogger(AbstractLocationLinkFactory.class.getName());

    // Registered instances, keyed by identity hash code; the generated links refer to these keys
    private static final Map<Integer, AbstractLocationLinkFactory> INSTANCES = Maps.newHashMap();

    static {
        // exports "selectLocator" on the window object
        if (GWT.isClient()) {
            // Only compiled client code has a browser window, so the native export is skipped
            // elsewhere.
            exportSelectLocatorMethod();
        }
    }

    private final EventBus eventBus;
    private final IVersion version;

    public AbstractLocationLinkFactory(String regex, EventBus eventBus, IVersion version) {
        super(regex, false);
        this.eventBus = eventBus;
        this.version = version;
        // The same key comes from getInstanceId in getHref, so links from this factory can be
        // resolved while it is registered.
        int instanceId = getInstanceId();
        INSTANCES.put(instanceId, this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Registered " + getClass().getName() + " instance " + instanceId);
        }
    }

    private int getInstanceId() {
        return System.identityHashCode(this);
    }

    /**
     * After this, clicking a link this factory made makes selectLocator throw, because its key is
     * no longer in the map.
     */
    public void dispose() {
        int instanceId = getInstanceId();
        INSTANCES.remove(instanceId);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Disposed " + getClass().getName() + " instance " + instanceId);
            LOGGER.fine("There are " + INSTANCES.size() + " instances of " + AbstractLocationLinkFactory.class.getName() + " still registered");
        }
    }

    /**
     * Called for both the link target and the tooltip, so it runs at least twice per match.
     */
    protected abstract ILocator getLocator(MatchResult matcher);

    @Override
    protected SafeUri getHref(MatchResult matcher) {
        ILocator locator = getLocator(matcher);
        String locatorParam = LocatorParamCodec.encodeParam(locator);
        // For an identity hash of 12345 the link becomes javascript:selectLocator(12345,'<encoded
        // locator>'); the encoded locator sits inside single quotes in that script.
        return UriUtils.fromSafeConstant("javascript:selectLocator(" + getInstanceId() + ",'" + locatorParam + "');");
    }

    @Override
    protected String getTooltip(MatchResult matcher) {
        return "Go to " + getLocator(matcher).toString();
    }

    /**
     * $entry wraps the call to the static selectLocator so GWT's entry-point handling applies when
     * the browser invokes it.
     */
    private static native void exportSelectLocatorMethod() /*-{
        $wnd.selectLocator = function(instanceId, locatorParam) {
            var f = $entry(@com.welvitro.ccollab.webclient.reviewfile.convos.AbstractLocationLinkFactory::selectLocator(ILjava/lang/String;));
            f(instanceId, locatorParam)
        };
    }-*/;

    @Override
    protected boolean isExternal() {
        return false;
    }

    @SuppressWarnings("unused") // called from JS
    public static void selectLocator(int instanceId, String encodedLocatorParam) {
        AbstractLocationLinkFactory instance = INSTANCES.get(instanceId);
        if (instance == null) {
            throw new IllegalStateException("Link factory has already been disposed");
        }
        // The locator comes from the link text; only the version and event bus are taken from the
        // registered factory.
        final ILocator locator = LocatorParamCodec.decodeParam(encodedLocatorParam);
        final IVersion version = instance.version;
        final EventBus evtBus = instance.eventBus;
        // The event is fired from a deferred command, after the current browser event has been
        // handled, not inside the click.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            public void execute() {
                evtBus.fireEvent(new LocatorSelectedEvent(new QualifiedLocator(locator, locator, version.getId())));
            }
        });
    }
}
