/*
 * Describes one changelist to the rest of the program: the configuration it was read through, its
 * id, whether it is committed (atomic) or pending, who committed it, and its description.
 * getVersions and getLocalCheckouts can reach the server, so they take a monitor and may throw.
 * The other getters do not take a monitor.
 */
package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A set of changes in a version-control system: committed (atomic) or pending in a working copy.
 */
@SuppressWarnings("rawtypes")
public interface IScmChangelist extends Comparable {
    public IScmClientConfiguration getClientConfiguration();

    public String getId();

    /**
     * Null for a changelist that is not committed.
     */
    public IScmCommitInfo getCommitInfo();

    public boolean isAtomic();

    public boolean isPending();

    /**
     * Returns normally when the user may read the changelist's files; throws when the system
     * denies access.
     */
    public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmCommunicationException,
            ScmAccessControlException;

    public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException;

    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * The changelist's description, line by line.
     */
    public List<String> getChangelistLog();
}
