package com.welvitro.ccollab.webframework;

import com.google.common.collect.ImmutableSet;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IHtmlObject;
import com.welvitro.utils.Hashing;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A component is a self-contained piece of UI that can be automatically refreshed.
 * It also supports data entry with automatic feedback. A Component that does not wish
 * to auto-refresh overrides <code>canAutoRefresh()</code>.
 *
 */
public abstract class Component extends FormContainer implements IHtmlObject
{
    /** The package that valid components must belong to */
    private static final String COMPONENT_PACKAGE = "com.welvitro.ccollab.component.";

    private static final Log LOG = LogFactory.getLog(Component.class);


    /**
     * The parameter name used to identify the component to be loaded
     */
    public static final String NAME_PARAM = "component";
    public static final String FINGER_PRINT_PARAM_SUFFIX = "_fingerPrint";

    private User currentUser;

    /**
     * Stores the user for later rendering. Nothing is checked here, so null is accepted.
     */
    public void setCurrentUser( User currentUser ) throws CollabException
    {
        this.currentUser = currentUser;
    }

    /**
     * Returns the user that the component is being rendered for
     */
    protected final User getCurrentUser()
    {
        return currentUser;
    }

    /**
     * The name of the component, by which it can be selected on the front-end webpages. The class
     * name must start with the component prefix in order for the component to be loaded.
     *
     * @return the name of the component, with the component package name stripped off, so com.welvitro.ccollab.component.ActionItems -> ActionItems
     */
    public String getName()
    {
        final String name = getClass().getName();
        // A subclass outside COMPONENT_PACKAGE fails here with IllegalArgumentException on every
        // call. For example, com.welvitro.ccollab.component.ActionItems yields "ActionItems".
        Validate.isTrue(name.startsWith(COMPONENT_PACKAGE), "Components must be in " + COMPONENT_PACKAGE);
        return name.substring(COMPONENT_PACKAGE.length());
    }

    /**
     * Get the anchor tag to be used with this component. If null is returned, no tag is rendered.
     *
     * @return the anchor to be used with this component
     */
    public String getAnchor()
    {
        return null;
    }

    /**
     * Returns a fingerprint for the component state. When any data that is rendered by the component changes,
     * the string returned by this method should change.
     * <p/>
     * This is necessary for auto-refresh, because the component is only re-rendered when the string changes
     * to avoid excessive server-roundtrips.
     *
     * @return a fingerprint for the component state
     * @throws CollabException if processing fails
     */
    public String getFingerPrint() throws CollabException
    {
        // The default is a fresh GUID on every call, so the state always appears changed and
        // auto-refresh re-renders each time. Subclasses should return a value derived from their
        // rendered data.
        return Hashing.getGuid();
    }

    /**
     * Render the component to an output stream.
     * The name of the interface where this function is defined is a bit of a lie; there is no guarantee about the format of the response.
     *
     * @param out the writer to direct output to
     * @throws IOException if output fails
     * @throws CollabException if database operations fail
     */
    @Override
    public abstract void emit( HtmlWriter out ) throws IOException, CollabException;

    /** Returns true if this component wants auto-refresh support. This is generally true,
     * but it can be disabled if desired.
     *
     * @return true if this component wants auto-refresh support, false otherwise.
     */
    public boolean canAutoRefresh()
    {
        return true;
    }

    public void printAutoRefresh( HtmlWriter out ) throws IOException, CollabException
    {
        // The anchor is printed only when non-blank, so the default null skips it.
        if (StringUtils.isNotBlank(getAnchor()))
        {
            out.print("<a name=\"" + getAnchor() + "\"></a>");
        }
        // The div id is the component name. Refresh scripts, such as the one in
        // AbstractPageTitleComponent, find the element by that id.
        out.print("<div id='" + getName() + "'>");
        emit(out);
        out.print("</div>");
    }

    /** Names of deprecated Components that are silently ignored. */
    @SuppressWarnings("ConstantNamingConvention")
    final static Set<String> DEPRECATED_COMPONENTS =
            ImmutableSet.of("ActionItems");

    /**
     * Abstraction to hide component loading. Assumes that the class name is the same as the requested component name,
     * all components live in the COMPONENT_PACKAGE package and they have a public no-arg constructor.
     *
     * @param componentName the name of the component to load
     * @return the loaded component, or null if it could not be found.
     * @throws CollabException if processing fails
     */
    public static Component load( String componentName ) throws CollabException
    {
        // Deprecated names return null before any class lookup. Callers see the same result as for
        // an unknown name, but no warning is logged.
        if (DEPRECATED_COMPONENTS.contains(componentName))
        {
            return null;
        }
        // The requested name is appended to the package prefix, so the class name must match the
        // requested component name exactly.
        final String componentClassName = COMPONENT_PACKAGE + componentName;
        final Class<?> componentClass;
        try
        {
            componentClass = Class.forName(componentClassName);
        }
        catch (ClassNotFoundException e)
        {
            LOG.warn("Could not locate component " + componentClassName);
            return null;
        }

        final Constructor<?> constructor;
        try
        {
            // getConstructor finds only public constructors. A class whose no-arg constructor is
            // not public also ends up here.
            constructor = componentClass.getConstructor();
        }
        catch (NoSuchMethodException e)
        {
            LOG.warn("Could not instantiate component " + componentName + ": Components must have a default (no-arg) constructor", e);
            return null;
        }
        // Every loading failure is logged as a warning and returned as null instead of thrown, so
        // callers must handle null.
        try
        {
            return (Component)constructor.newInstance();
        }
        catch (InstantiationException e)
        {
            LOG.warn("Could not instantiate component " + componentName, e);
            return null;
        }
        catch (IllegalAccessException e)
        {
            LOG.warn("Could not instantiate component " + componentName, e);
            return null;
        }
        catch (InvocationTargetException e)
        {
            // This wraps an exception thrown by the component's own constructor. The logged cause
            // shows the real failure.
            LOG.warn("Could not instantiate component " + componentName, e);
            return null;
        }
    }
}
