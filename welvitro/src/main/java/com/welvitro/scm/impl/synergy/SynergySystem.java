/*
 * Describes the Synergy back end to the rest of the program as one shared instance: a fixed token
 * and name, labels for two connection values, the changelist features it reports, and how a task
 * id is shown. getClientConfiguration is the entry point: it reads and checks the Synergy options,
 * gets a password if needed, and returns a SynergyServer once a first status call has gone
 * through.
 */
package com.welvitro.scm.impl.synergy;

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
 * Rational Synergy, read through the ccm command line. Connection values A and B are the server's
 * URL and the database; a changelist is a task (pending while assigned), a version an object
 * version of a file name.
 */
public final class SynergySystem implements IScmSystem, IScmConnectionParameterLabels {
    /**
     * The only instance; the constructor is private, so every caller shares this one.
     */
    public static final SynergySystem INSTANCE = new SynergySystem();

    private SynergySystem() {
    }

    @Override
    public String getToken() {
        return "synergy";
    }

    @Override
    public String getName() {
        return "Rational Synergy";
    }

    /** A task the way Synergy shows it: "Task 12". */
    @Override
    public String formatChangelist(String changelistId) {
        // A null id stays null rather than becoming "Task null"; any other id is used as given,
        // untrimmed and unchecked.
        return changelistId == null ? null : "Task " + changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return this;
    }

    @Override
    public String getLabelA() { return "Server URL"; }

    @Override
    public String getLabelB() { return "Database"; }

    /**
     * Null for C, D and E, which this system does not label.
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

    /** The user's assigned tasks hold the objects being worked on. */
    @Override
    public boolean supportsLocalAtomicChangelists() {
        return true;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    /**
     * Opens a session on the server and database of the options as their user (with their
     * password, asked for when there is none).
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        String server = StringUtils.trimToNull(options.getSynergyServer());
        String database = StringUtils.trimToNull(options.getSynergyDatabase());
        String user = StringUtils.trimToNull(options.getSynergyUser());
        // Blank values count as missing after trimming, and all three are required before any
        // password is asked for or ccm is run.
        if (server == null || database == null || user == null)
            throw new ScmConfigurationException("The Synergy server, database and user must be set");
        String password = options.getSynergyPasswd();
        // Only a null password prompts; an empty configured password is passed on unchanged.
        if (password == null)
            password = askUser.askUserPassword("Synergy password for " + user);
        // A blank ccm path falls back to "ccm", and a null answer from the prompt becomes an empty
        // password.
        SynergyServer synergy = new SynergyServer(StringUtils.defaultIfEmpty(StringUtils.trim(options.getCcmExe()), "ccm"), server, database, user,
                StringUtils.defaultString(password));
        // The status call runs before the session is returned, so if it throws, the caller gets
        // its ScmCommunicationException instead of a configuration.
        synergy.run(null, "status");
        return synergy;
    }

    @Override
    public String toString() {
        return getName();
    }
}
