/*
 * Describes Git to the rest of the program as a single shared object: its token, its display name,
 * one connection label, the changelist features it offers and how to open a repository.
 * getClientConfiguration checks the configured folder and builds a GitRepository with the
 * configured git executable. It then runs "git rev-parse --git-dir" in that folder to prove it is
 * a repository before returning it. Commit ids are cut to seven characters, but only when they are
 * shown.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Git, read through the git command line. Connection value A is the repository's origin URL (its
 * folder when it has no origin); a changelist is a commit.
 */
public final class GitSystem implements IScmSystem, IScmConnectionParameterLabels {
    /**
     * The sole instance; the private constructor stops any other from being made outside this
     * class.
     */
    public static final GitSystem INSTANCE = new GitSystem();

    /** Length of the commit ids shown to users. */
    private static final int SHORT_ID_LENGTH = 7;

    private GitSystem() {
    }

    @Override
    public String getToken() {
        return "git";
    }

    @Override
    public String getName() {
        return "Git";
    }

    @Override
    public String formatChangelist(String changelistId) {
        // Shortens an id for display: a 40-character commit id becomes its first 7 characters,
        // while null or an id of 7 characters or fewer comes back unchanged.
        return changelistId != null && changelistId.length() > SHORT_ID_LENGTH ? changelistId.substring(0, SHORT_ID_LENGTH) : changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        // The system object is its own label source: only label A has text, and labels B to E
        // return null.
        return this;
    }

    @Override
    public String getLabelA() { return "Repository"; }

    @Override
    public String getLabelB() { return null; }

    @Override
    public String getLabelC() { return null; }

    @Override
    public String getLabelD() { return null; }

    @Override
    public String getLabelE() { return null; }

    /** Git has no access rights per path. */
    @Override
    public boolean supportsCheckingAccessPermission() {
        return false;
    }

    /** Git keeps no pending changelists; local changes are single modified files. */
    @Override
    public boolean supportsLocalAtomicChangelists() {
        return false;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    /**
     * Opens the repository folder named in the options (a working tree or a bare repository).
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        File folder = options.getGitRepository();
        // A path made only of whitespace counts as unset, the same as null.
        if (folder == null || folder.getPath().trim().isEmpty())
            throw new ScmConfigurationException("The git repository folder is not set");
        String repository = folder.getPath();
        if (!folder.isDirectory())
            throw new ScmConfigurationException("The git repository folder does not exist: " + repository);

        // A missing or blank git executable option falls back to the plain command name "git".
        GitRepository repo = new GitRepository(StringUtils.defaultIfEmpty(StringUtils.trim(options.getGitExe()), "git"), folder);
        try {
            // Only success or failure matters here, and the output is discarded; the kind of
            // failure tells a folder that is no repository apart from git that could not run.
            repo.run("rev-parse", "--git-dir");
        } catch (ScmCommunicationException e) {
            // git ran and refused the folder (as opposed to git not starting at all)
            if (e.getCause() == null)
                throw new ScmConfigurationException("Not a git repository: " + repository + " (" + e.getMessage() + ")", e);
            // A cause means git itself could not be run, so this stays a communication error
            // rather than a configuration one.
            throw e;
        }
        return repo;
    }

    @Override
    public String toString() {
        return getName();
    }
}
