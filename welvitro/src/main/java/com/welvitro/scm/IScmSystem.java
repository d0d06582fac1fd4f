/*
 * Describes one kind of version-control system. Each system is a singleton that ScmUtils lists and
 * finds by token. The system tells which features it supports, names its connection values through
 * the labels, and opens a working client configuration from the user's options. Callers must check
 * the support flags before relying on access checks or changelists.
 */
package com.welvitro.scm;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;

import java.net.InetAddress;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A kind of version-control system (one instance each); compared by identity and token.
 */
public interface IScmSystem {
    /**
     * The short, stable key stored in the database and sent by the client tools.
     */
    public String getToken();

    public String getName();

    /**
     * A changelist id the way users of this system write it.
     */
    public String formatChangelist(String changelistId);

    public IScmConnectionParameterLabels getClientConfigurationLabels();

    /**
     * When this returns false, the default checkAccessPermission below lets every request through
     * without contacting a server.
     */
    public boolean supportsCheckingAccessPermission();

    public boolean supportsLocalAtomicChangelists();

    /**
     * ScmUtils reads this flag only once, when that class loads, to build CHANGELIST_SCMS, so the
     * value has to stay fixed for the life of the program.
     */
    public boolean supportsSubmittedAtomicChangelists();

    /**
     * Returns normally when the system lets the user, working from the host, read the path on the
     * server the options name; throws ScmAccessControlException when it denies that. A system
     * without access rights per path (supportsCheckingAccessPermission false) denies nothing.
     */
    public default void checkAccessPermission(IScmOptions options, IAskUser askUser, String path, String user,
            InetAddress host, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
    }

    /**
     * Connects with the given options; throws when they are incomplete or name no usable server.
     */
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException;
}
