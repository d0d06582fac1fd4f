package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A revision of a depot file.
 */
final class PerforceVersion implements IScmVersion {
    private final PerforceServer server;
    private final String depotPath;
    private final String revision;
    private final boolean deleted;

    PerforceVersion(PerforceServer server, String depotPath, String revision, boolean deleted) {
        this.server = server;
        this.depotPath = depotPath;
        this.revision = revision;
        this.deleted = deleted;
    }

    @Override
    public String getScmPath() {
        return depotPath;
    }

    /** The revision as users write it: "#3". */
    @Override
    public String getScmVersionName() {
        return "#" + revision;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public byte[] getContent(IProgressMonitor monitor) throws ScmCommunicationException {
        return deleted ? null : server.runRaw("print", "-q", depotPath + "#" + revision);
    }

    @Override
    public String toString() {
        return depotPath + "#" + revision;
    }
}
