/*
 * Describes base ClearCase: its token, a single connection label (the registry region), and no
 * changelists of either kind. getClientConfiguration checks the view folder from the options,
 * builds a ClearCaseView with the configured cleartool, and confirms with "pwv" that the folder
 * lies in a view. When the options ask for it, it updates the view before returning.
 */
package com.welvitro.scm.impl.clearcase;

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
 * ClearCase (base), read through cleartool in a view. Connection value A is the registry region;
 * versions are element versions such as "/main/3". Base ClearCase has no changelists.
 */
public final class ClearCaseSystem implements IScmSystem, IScmConnectionParameterLabels {
    public static final ClearCaseSystem INSTANCE = new ClearCaseSystem();

    private ClearCaseSystem() {
    }

    @Override
    public String getToken() {
        return "clearcase";
    }

    @Override
    public String getName() {
        return "ClearCase";
    }

    @Override
    public String formatChangelist(String changelistId) {
        return changelistId;
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return this;
    }

    @Override
    public String getLabelA() { return "Registry Region"; }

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
     * Opens the view the options' folder is in, updating it first when the options ask for that (a
     * snapshot view).
     */
    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        File folder = options.getClearcaseViewDirectory();
        // Both null and a blank path count as unset.
        if (folder == null || folder.getPath().trim().isEmpty())
            throw new ScmConfigurationException("The ClearCase view folder is not set");
        if (!folder.isDirectory())
            throw new ScmConfigurationException("The ClearCase view folder does not exist: " + folder.getPath());
        // A blank or unset cleartool setting falls back to "cleartool" on the search path.
        ClearCaseView view = new ClearCaseView(StringUtils.defaultIfEmpty(StringUtils.trim(options.getCleartoolExe()), "cleartool"), folder);
        String tag = view.text("pwv", "-short");
        // An empty "pwv -short" answer, or one starting with "**", is taken to mean the folder is
        // in no view.
        if (tag.isEmpty() || tag.startsWith("**"))
            throw new ScmConfigurationException("Not in a ClearCase view: " + folder.getPath());
        // Boolean.TRUE.equals treats a null option as false, so no update runs unless the option
        // is set explicitly.
        if (Boolean.TRUE.equals(options.getClearcaseUpdateSnapshot())) {
            monitor.subTask("Updating the view " + tag);
            // The update log goes to the platform's null device, picked by the separator
            // character: "NUL" where it is '\\', and "/dev/null" otherwise. -force and -overwrite
            // let the update run without asking and replace hijacked files.
            view.text("update", "-force", "-overwrite", "-log", File.separatorChar == '\\' ? "NUL" : "/dev/null", folder.getAbsolutePath());
        }
        return view;
    }

    @Override
    public String toString() {
        return getName();
    }
}
