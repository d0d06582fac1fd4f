/*
 * Describes the tf back end as one shared instance: token, name, the single connection label, the
 * changelist features it offers, and how changeset ids are shown. getClientConfiguration checks
 * the options, asks for a password only when needed, and returns a TfsServer once a first tf
 * workspaces call has gone through.
 */
package com.welvitro.scm.impl.tfs;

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
 * Team Foundation Server version control, read through the tf command line. Connection value A is
 * the team project collection's URL; a changelist is a changeset.
 */
public final class TfsSystem implements IScmSystem, IScmConnectionParameterLabels {
    public static final TfsSystem INSTANCE = new TfsSystem();

    private TfsSystem() {
    }

    @Override
    public String getToken() {
        return "tfs";
    }

    @Override
    public String getName() {
        return "Team Foundation Server";
    }

    /** A changeset the way tf's version specs write it: "C12". */
    @Override
    public String formatChangelist(String changelistId) {
        // Only a non-empty all-digit id gets the prefix: "12" gives "C12", "C12" stays as is, null
        // stays null, and "" stays "" even though isNumeric accepts it.
        return StringUtils.isNumeric(changelistId) && !changelistId.isEmpty() ? "C" + changelistId : changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return this;
    }

    @Override
    public String getLabelA() { return "Collection URL"; }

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
        // False, matching TfsServer.getLocalChangelists, which always answers with an empty array.
        return false;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    /**
     * Reaches the collection of the options with their user and password (asked for when a user is
     * given without one).
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        String collection = StringUtils.trimToNull(options.getTfsCollection());
        if (collection == null)
            throw new ScmConfigurationException("The TFS collection URL is not set");
        // The user is optional; without one no -login is passed, and a configured password goes
        // unused.
        String user = StringUtils.trimToNull(options.getTfsUser());
        String password = options.getTfsPasswd();
        // Only a user with a null password prompts; an empty password is kept.
        if (user != null && password == null)
            password = askUser.askUserPassword("TFS password for " + user);
        // A blank tf path falls back to "tf".
        TfsServer server = new TfsServer(StringUtils.defaultIfEmpty(StringUtils.trim(options.getTfExe()), "tf"), collection, user, password);
        // The workspaces call runs before returning, so a failure reaches the caller as its
        // exception instead of a configuration.
        server.run(null, "workspaces");
        return server;
    }

    @Override
    public String toString() {
        return getName();
    }
}
