/*
 * Holds an SCM system and one set of connection parameters, set through two setters and handed
 * back unchanged by the matching getters. Both fields start as null and stay null until their
 * setters run. getServerConfiguration gives the stored parameters for any checkout, version or
 * changelist it is asked about, so all lookups share one configuration.
 */
package com.welvitro.ccollab.jsonrpc.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Minimal IScmClientConfiguration that only holds an SCM system and its connection parameters.
 */
public class ScmClientConfigurationProxy implements IScmClientConfiguration
{
    /**
     * Written only by setScmSystem and read only by getScmSystem, with no copy in either
     * direction.
     */
    private IScmSystem scmSystem;
    /**
     * One shared value that is replaced whole by setServerConfiguration and returned for every
     * server lookup.
     */
    private IScmConnectionParameters connectParameters;

    @Override
    public String getDisplayableConfiguration()
    {
        return null;
    }

    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout,
        IScmVersion version, IScmChangelist atomicChange)
        throws ScmConfigurationException, ScmCommunicationException
    {
        // The checkout, version and changelist are not consulted, so each call yields the same
        // parameters, or null before setServerConfiguration has run.
        return connectParameters;
    }

    public void setServerConfiguration(IScmConnectionParameters config)
    {
        connectParameters = config;
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException
    {
    }

    @Override
    public String getUserName()
    {
        return null;
    }

    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor)
        throws ScmCommunicationException
    {
        return null;
    }

    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor)
        throws ScmCommunicationException
    {
        return null;
    }

    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor)
        throws ScmCommunicationException
    {
        return null;
    }

    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor)
        throws ScmCommunicationException
    {
        return null;
    }

    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor)
        throws ScmCommunicationException
    {
        return null;
    }

    @Override
    public IScmSystem getScmSystem()
    {
        return scmSystem;
    }

    public void setScmSystem(IScmSystem system)
    {
        this.scmSystem = system;
    }
}
