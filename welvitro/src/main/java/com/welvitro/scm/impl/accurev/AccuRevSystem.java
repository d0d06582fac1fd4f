/*
 * Describes AccuRev to the rest of the program: its token, its two connection labels (server and
 * depot), and its support for changelists only as committed depot transactions.
 * getClientConfiguration reads the AccuRev options and builds an AccuRevServer. It logs in when a
 * user is set, then runs one stream listing so that an unreachable server or an unknown depot
 * fails here, before any real query.
 */
package com.welvitro.scm.impl.accurev;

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
 * AccuRev, read through the accurev command line. Connection values A and B are the server
 * (host:port) and the depot; a changelist is a transaction of the depot, versions are element
 * versions such as "4/2" (stream 4, version 2).
 */
public final class AccuRevSystem implements IScmSystem, IScmConnectionParameterLabels {
    public static final AccuRevSystem INSTANCE = new AccuRevSystem();

    private AccuRevSystem() {
    }

    @Override
    public String getToken() {
        return "accurev";
    }

    @Override
    public String getName() {
        return "AccuRev";
    }

    @Override
    public String formatChangelist(String changelistId) {
        return changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        // The system is its own label provider, so the labels always agree with the two values
        // AccuRevServer reports.
        return this;
    }

    @Override
    public String getLabelA() { return "Server"; }

    @Override
    public String getLabelB() { return "Depot"; }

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
        return true;
    }

    /**
     * Reaches the server and depot of the options; with a user, logs in first (with the password,
     * asked for when there is none).
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        // trimToNull makes blank settings count as unset, so "  " is rejected just like null.
        String server = StringUtils.trimToNull(options.getAccurevServer());
        String depot = StringUtils.trimToNull(options.getAccurevDepot());
        if (server == null || depot == null)
            throw new ScmConfigurationException("The AccuRev server and depot must be set");
        // A blank or unset executable falls back to "accurev", found on the search path.
        AccuRevServer accurev = new AccuRevServer(StringUtils.defaultIfEmpty(StringUtils.trim(options.getAccurevExe()), "accurev"), server, depot);
        String user = StringUtils.trimToNull(options.getAccurevUser());
        if (user != null) {
            String password = options.getAccurevPasswd();
            // The user is asked only when the options hold no password at all. An empty stored
            // password is used as it is.
            if (password == null)
                password = askUser.askUserPassword("AccuRev password for " + user);
            // defaultString turns a null answer from the user into an empty password, so login
            // still runs and accurev decides.
            accurev.run(null, "login", "-H", server, user, StringUtils.defaultString(password));
        }
        // The stream listing is run only to prove that the server answers and knows the depot, and
        // its output is dropped. A failure throws ScmCommunicationException before any
        // AccuRevServer is returned.
        accurev.run(null, "show", "-H", server, "-p", depot, "streams");
        return accurev;
    }

    @Override
    public String toString() {
        return getName();
    }
}
