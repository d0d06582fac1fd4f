/*
 * Describes Subversion to the generic layer: its token and name, how a revision id is shown, which
 * connection labels apply and which changelist features it supports. getClientConfiguration is the
 * entry point that turns the options into a command-line client and a repository. It contacts the
 * server once before returning, so a wrong URL or credential fails there. The single instance also
 * serves as its own label set.
 */
package com.welvitro.scm.impl.subversion;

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
 * Subversion, read through the svn command line. Connection value A is the repository root URL; a
 * committed changelist is a revision, a pending one an svn changelist of the working copy.
 */
public final class SubversionSystem implements IScmSystem, IScmConnectionParameterLabels {
    public static final SubversionSystem INSTANCE = new SubversionSystem();

    private SubversionSystem() {
    }

    @Override
    public String getToken() {
        return "subversion";
    }

    @Override
    public String getName() {
        return "Subversion";
    }

    @Override
    public String formatChangelist(String changelistId) {
        // Only a non-empty all-digit id gets the "r" prefix, e.g. "1234" becomes "r1234" while a
        // changelist name such as "fix" stays as is; StringUtils.isNumeric is true for an empty
        // string, hence the extra check.
        return StringUtils.isNumeric(changelistId) && !changelistId.isEmpty() ? "r" + changelistId : changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return this;
    }

    @Override
    public String getLabelA() { return "Repository Root URL"; }

    /**
     * Labels B to E are null; only label A has a label.
     */
    @Override
    public String getLabelB() { return null; }

    @Override
    public String getLabelC() { return null; }

    @Override
    public String getLabelD() { return null; }

    @Override
    public String getLabelE() { return null; }

    /** The server reads with one account; svn can't tell what another user may read. */
    @Override
    public boolean supportsCheckingAccessPermission() {
        return false;
    }

    @Override
    public boolean supportsLocalAtomicChangelists() {
        // Pending work is grouped by svn changelists and committed work by revisions, and both
        // count as atomic.
        return true;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    /**
     * Reaches the repository URL of the options with their user and password (asked for when a
     * user is given without one).
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        String url = StringUtils.trimToNull(options.getSvnRepoUrl());
        if (url == null)
            throw new ScmConfigurationException("The Subversion repository URL is not set");
        String password = options.getSvnPasswd();
        // The password is asked for only when a user is set and no password at all, not even an
        // empty one, is configured.
        if (StringUtils.isNotEmpty(options.getSvnUser()) && password == null)
            password = askUser.askUserPassword("Subversion password for " + options.getSvnUser());
        // A null configuration folder leaves svn using its default one.
        SubversionCommandLineClient svn = new SubversionCommandLineClient(options.getSvnExe(), options.getSvnUser(), password, null);
        SubversionRepository repository = new SubversionRepository(svn, url, StringUtils.trimToNull(options.getSvnUser()));
        // getRoot runs svn info on the URL and throws ScmCommunicationException when it fails; its
        // result is discarded.
        repository.getRoot();
        return repository;
    }

    @Override
    public String toString() {
        return getName();
    }
}
