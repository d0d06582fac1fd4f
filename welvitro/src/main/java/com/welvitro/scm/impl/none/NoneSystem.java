/*
 * Stands for having no version-control system. The single instance answers every system question
 * with a constant: null labels and no changelist support. It refuses to build a client
 * configuration, so any caller asking for a connection gets a ScmConfigurationException.
 */
package com.welvitro.scm.impl.none;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Files uploaded without a version-control system: no server, no connection values, no
 * changelists of its own.
 */
public final class NoneSystem implements IScmSystem, IScmConnectionParameterLabels {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final NoneSystem INSTANCE = new NoneSystem();

    private NoneSystem() {
    }

    @Override
    public String getToken() {
        return "none";
    }

    @Override
    public String getName() {
        return "None";
    }

    @Override
    public String formatChangelist(String changelistId) {
        // The id is returned unchanged, null included.
        return changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return this;
    }

    /**
     * There are no connection values, so every label is null.
     */
    @Override
    public String getLabelA() { return null; }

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
        return false;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists() {
        return false;
    }

    /**
     * There is no server to connect to.
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException {
        // This is thrown for any options, so a caller must check for this system before asking for
        // a connection, or handle the exception.
        throw new ScmConfigurationException("No version control system is configured");
    }

    @Override
    public String toString() {
        return getName();
    }
}
