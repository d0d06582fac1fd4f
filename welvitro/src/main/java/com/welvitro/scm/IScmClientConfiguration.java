/*
 * Is the handle that callers get back from ScmUtils.requireScm and then use for every query
 * against one server. It turns local files into checkouts, version specs into versions, and
 * changelist ids into changelists. It also reports the server's identity as connection values and
 * checks that the server can be reached. Methods that may run the system's tools take a progress
 * monitor and throw ScmCommunicationException when those tools fail.
 */
package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A working connection to one version-control server or repository, built by
 * {@link ScmUtils#requireScm}.
 */
public interface IScmClientConfiguration {
    public String getDisplayableConfiguration();

    /**
     * The values that identify the server the given checkout, version or changelist comes from.
     */
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout,
        IScmVersion version, IScmChangelist atomicChange)
        throws ScmConfigurationException, ScmCommunicationException;

    /**
     * Reaches the system and reports its state to the monitor; throws when it can't be reached.
     */
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException;

    public String getUserName();

    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor)
        throws ScmCommunicationException;

    /**
     * @param versionSpec the file's path and the version's name; null when there is no such version
     */
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor)
        throws ScmCommunicationException;

    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor)
        throws ScmCommunicationException;

    /**
     * The AccuRev and ClearCase back ends here have no local changelists, and they return an empty
     * array rather than null.
     */
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor)
        throws ScmCommunicationException;

    public IScmChangelist getChangelist(String id, IProgressMonitor monitor)
        throws ScmCommunicationException;

    public IScmSystem getScmSystem();
}
