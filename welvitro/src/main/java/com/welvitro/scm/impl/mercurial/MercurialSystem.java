/*
 * Describes Mercurial to the rest of the program as a single shared object: its token, its display
 * name, one connection label, the changelist features it offers and how to open a repository.
 * getClientConfiguration checks the configured folder and asks hg for the repository root with "hg
 * root". It returns a MercurialRepository rooted there, so a folder anywhere inside a working copy
 * works as well as the root itself.
 */
package com.welvitro.scm.impl.mercurial;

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
 * Mercurial, read through the hg command line. Connection value A is the repository's default path
 * (its folder when it has none); a changelist is a changeset.
 */
public final class MercurialSystem implements IScmSystem, IScmConnectionParameterLabels {
    /**
     * The sole instance; the private constructor stops any other from being made outside this
     * class.
     */
    public static final MercurialSystem INSTANCE = new MercurialSystem();

    /** Length of the changeset ids shown to users, as hg shows them. */
    private static final int SHORT_ID_LENGTH = 12;

    private MercurialSystem() {
    }

    @Override
    public String getToken() {
        return "mercurial";
    }

    @Override
    public String getName() {
        return "Mercurial";
    }

    @Override
    public String formatChangelist(String changelistId) {
        // For example, a 40-character node becomes its first 12 characters, while null or an id of
        // 12 characters or fewer comes back unchanged.
        return changelistId != null && changelistId.length() > SHORT_ID_LENGTH ? changelistId.substring(0, SHORT_ID_LENGTH) : changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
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

    /** Mercurial has no access rights per path. */
    @Override
    public boolean supportsCheckingAccessPermission() {
        return false;
    }

    /** Mercurial keeps no pending changelists; local changes are single modified files. */
    @Override
    public boolean supportsLocalAtomicChangelists() {
        return false;
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    /**
     * Opens the repository the options' folder belongs to.
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        File folder = options.getHgRepository();
        // A path made only of whitespace counts as unset, the same as null.
        if (folder == null || folder.getPath().trim().isEmpty())
            throw new ScmConfigurationException("The Mercurial repository folder is not set");
        if (!folder.isDirectory())
            throw new ScmConfigurationException("The Mercurial repository folder does not exist: " + folder.getPath());
        // A missing or blank hg executable option falls back to the plain command name "hg".
        String exe = StringUtils.defaultIfEmpty(StringUtils.trim(options.getHgExe()), "hg");
        String root;
        try {
            // A temporary repository object runs hg in the given folder only to learn the root,
            // and its trimmed output becomes the folder of the returned repository.
            root = MercurialRepository.text(new MercurialRepository(exe, folder).run("root")).trim();
        } catch (ScmCommunicationException e) {
            // hg ran and refused the folder (as opposed to hg not starting at all)
            if (e.getCause() == null)
                throw new ScmConfigurationException("Not a Mercurial repository: " + folder.getPath() + " (" + e.getMessage() + ")", e);
            // A cause means hg itself could not be run, so this stays a communication error rather
            // than a configuration one.
            throw e;
        }
        // Rooting at the top folder matters because hg status reports paths relative to the root,
        // and getModifiedFiles joins them to this folder.
        return new MercurialRepository(exe, new File(root));
    }

    @Override
    public String toString() {
        return getName();
    }
}
