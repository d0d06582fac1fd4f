/*
 * Describes CVS to the rest of the program through a single shared instance. It gives the token
 * and name, the one connection label it uses, the features it lacks, and how to build a
 * CvsRepository from the user's options. Changelist ids are shown unchanged.
 */
package com.welvitro.scm.impl.concurrentvs;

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
 * CVS, read through the cvs command line. Connection value A is the CVSROOT; versions are file
 * revisions such as "1.2". CVS commits file by file, so it has no changelists.
 */
public final class CvsSystem implements IScmSystem, IScmConnectionParameterLabels {
    public static final CvsSystem INSTANCE = new CvsSystem();

    private CvsSystem() {
    }

    @Override
    public String getToken() {
        return "cvs";
    }

    @Override
    public String getName() {
        return "CVS";
    }

    @Override
    public String formatChangelist(String changelistId) {
        return changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        // The system supplies its own labels. Only A is named; B to E return null because the
        // CVSROOT is the sole connection value.
        return this;
    }

    @Override
    public String getLabelA() { return "CVSROOT"; }

    @Override
    public String getLabelB() { return null; }

    @Override
    public String getLabelC() { return null; }

    @Override
    public String getLabelD() { return null; }

    @Override
    public String getLabelE() { return null; }

    /**
     * All three of these return false: access is not checked per user, and with no changelists
     * there are neither local nor submitted ones.
     */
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
     * Reaches the repository of the options' CVSROOT (a pserver password comes from the server
     * account's ~/.cvspass, as "cvs login" leaves it).
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        // A blank or missing root counts as unset. A blank program path falls back to plain "cvs",
        // which the operating system looks up on its path.
        String root = StringUtils.trimToNull(options.getCvsRoot());
        if (root == null)
            throw new ScmConfigurationException("The CVS repository (CVSROOT) is not set");
        CvsRepository repository = new CvsRepository(StringUtils.defaultIfEmpty(StringUtils.trim(options.getCvsExe()), "cvs"), root);
        // Listing the repository once before returning makes a wrong root or program fail here, as
        // ScmCommunicationException, instead of on first use.
        repository.remote("rls");
        return repository;
    }

    @Override
    public String toString() {
        return getName();
    }
}
