/*
 * Keeps a registry of connection factories, keyed by name, for a system whose changelists are
 * change sets, and gives constant answers about labels and changelist support. Programs add their
 * factory with register. getClientConfiguration later looks up the one named in the options and
 * hands it the options and monitor, but not askUser. The registry is the only state; it is a
 * concurrent map, so registering and looking up may happen on different threads.
 */
package com.welvitro.scm.impl.rtc;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Rational Team Concert. How a configuration reaches the server differs between the programs that
 * use it, so each registers an IConfigFactory and the options name the one to use (getRtcImpl).
 * Connection value A is the repository URI; a changelist is a change set.
 */
public final class RtcSystem implements IScmSystem, IScmConnectionParameterLabels {
    public static final RtcSystem INSTANCE = new RtcSystem();

    /**
     * Builds the connections of RTC configurations.
     */
    public interface IConfigFactory {
        /** The name the options store (IScmOptions.getRtcImpl). */
        public String name();

        /**
         * This builds a connection from the options alone, and getClientConfiguration below calls
         * it.
         */
        public IScmClientConfiguration getClientConfiguration(IScmOptions options, IProgressMonitor monitor) throws ScmConfigurationException;

        /** A connection for the workspace loaded in the checkout folder. */
        public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IProgressMonitor monitor)
                throws ScmConfigurationException;
    }

    /**
     * The map starts empty, so until a factory registers, every getClientConfiguration call fails.
     */
    private final Map<String, IConfigFactory> factories = new ConcurrentHashMap<String, IConfigFactory>();

    private RtcSystem() {
    }

    /** Makes the factory available under its name; a later one of the same name replaces it. */
    public void register(IConfigFactory factory) {
        // A null factory, or one whose name is null, makes the map throw NullPointerException.
        factories.put(factory.name(), factory);
    }

    @Override
    public String getToken() {
        return "rtc";
    }

    @Override
    public String getName() {
        return "Rational Team Concert";
    }

    @Override
    public String formatChangelist(String changelistId) {
        return changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return this;
    }

    @Override
    public String getLabelA() { return "Repository URI"; }

    @Override
    public String getLabelB() { return null; }

    @Override
    public String getLabelC() { return null; }

    @Override
    public String getLabelD() { return null; }

    @Override
    public String getLabelE() { return null; }

    @Override
    public boolean supportsCheckingAccessPermission() {
        return false;
    }

    @Override
    public boolean supportsLocalAtomicChangelists() {
        return true;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    /**
     * The connection the factory the options name builds.
     * @throws ScmConfigurationException when no factory of that name is registered
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException {
        // A null, empty or blank name counts as unset and is never looked up, since this map can't
        // take a null key.
        IConfigFactory factory = StringUtils.isBlank(options.getRtcImpl()) ? null : factories.get(options.getRtcImpl());
        if (factory == null)
            throw new ScmConfigurationException("No RTC connection is available for \"" + StringUtils.defaultString(options.getRtcImpl()) + "\"");
        return factory.getClientConfiguration(options, monitor);
    }

    @Override
    public String toString() {
        return getName();
    }
}
