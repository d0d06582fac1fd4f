/*
 * Holds a changelist as plain data: the id, the pending and atomic flags and a client
 * configuration are set through setters and returned by the getters. Every other method answers
 * with a fixed value. compareTo gives 0, the access check does nothing, commit info, versions and
 * local checkouts are null, and the log is an empty list.
 */
package com.welvitro.ccollab.jsonrpc.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmChangelistProxy implements IScmChangelist {

    private String changelistId;
    private boolean pending;
    private boolean atomic;
    private IScmClientConfiguration configuration;

    @Override
    public int compareTo(Object o) {
        // Every instance compares equal to any object, so a sorted set would keep only one of
        // them.
        return 0;
    }

    @Override
    public IScmClientConfiguration getClientConfiguration() {
       return configuration;
    }

    public void setClientConfiguration(IScmClientConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String getId() {
        return changelistId;
    }

    @Override
    public IScmCommitInfo getCommitInfo() {
        return null;
    }

    @Override
    public boolean isAtomic() {
        return atomic;
    }

    public void setAtomic(boolean value) {
        this.atomic = value;
    }

    @Override
    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean value) {
        this.pending = value;
    }

    @Override
    public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmCommunicationException,
            ScmAccessControlException {
    }

    @Override
    public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
        // Callers get null, not an empty list, so a result must be checked for null before it is
        // iterated.
        return null;
    }

    @Override
    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
        // Returns null in the same way as getVersions.
        return null;
    }

    @Override
    public List<String> getChangelistLog() {
        return Collections.emptyList();
    }

    public void setId(String id) {
        this.changelistId = id;
    }

}
