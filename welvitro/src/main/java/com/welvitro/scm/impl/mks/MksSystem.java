/*
 * Describes the si-based system to the rest of the program through one shared instance. It gives
 * its token, display name and connection-value labels, and says which kinds of changelist it
 * supports. It also builds an MksServer from the options. Only getClientConfiguration does real
 * work, making and checking a connection; every other method returns a constant.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * PTC Integrity (MKS), read through the si command line. Connection values A and B are the
 * server's host and port; a changelist is a change package ("1234:1"), pending while it is open.
 * Member revisions belong to projects; a member's path is its project's folder and its name.
 */
public final class MksSystem implements IScmSystem, IScmConnectionParameterLabels {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final MksSystem INSTANCE = new MksSystem();

    private MksSystem() {
    }

    @Override
    public String getToken() {
        return "mks";
    }

    @Override
    public String getName() {
        return "PTC Integrity";
    }

    /**
     * Ids are returned unchanged, with no prefix; null stays null.
     */
    @Override
    public String formatChangelist(String changelistId) {
        return changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return this;
    }

    @Override
    public String getLabelA() { return "Server Host"; }

    @Override
    public String getLabelB() { return "Server Port"; }

    /**
     * Only two connection values are used, so labels C to E are null.
     */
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

    /** Open change packages hold a sandbox's pending changes. */
    @Override
    public boolean supportsLocalAtomicChangelists() {
        return true;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    /**
     * Connects the si client to the server of the options as their user (with their password,
     * asked for when there is none).
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        // A host that is null, empty or blank stops here, before any process is started.
        String host = StringUtils.trimToNull(options.getMksHost());
        if (host == null)
            throw new ScmConfigurationException("The Integrity server host is not set");
        String user = StringUtils.trimToNull(options.getMksUser());
        String password = options.getMksPasswd();
        // The password is asked for only when a user is named and the options hold no password at
        // all. An empty password is kept as it is, and no user means no prompt.
        if (user != null && password == null)
            password = askUser.askUserPassword("Integrity password for " + user);
        // The si executable falls back to si when the option is null, empty or blank, and a blank
        // port becomes null.
        MksServer server = new MksServer(StringUtils.defaultIfEmpty(StringUtils.trim(options.getSiExe()), "si"), host,
                StringUtils.trimToNull(options.getMksPort()), user, password);
        // The connect command runs before the server is returned, so a server that can't be
        // reached is reported while configuring.
        server.run(null, "connect");
        return server;
    }

    @Override
    public String toString() {
        return getName();
    }
}
