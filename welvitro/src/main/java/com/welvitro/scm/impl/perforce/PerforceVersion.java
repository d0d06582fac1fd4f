/*
 * Names one revision of a depot file and fetches data about it on demand through the
 * PerforceServer that made it. Content comes from p4 print and the previous revision from the
 * server's getVersion. Submitted revisions step back by number; shelved ones step back to the
 * revision they were opened at.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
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
    /** For a file shelved in a pending change, the revision it was opened at; null when it is added. */
    private final String opened;

    /** @param revision as p4 writes it after the path: "#3", or "@=12" for the file shelved in change 12 */
    PerforceVersion(PerforceServer server, String depotPath, String revision, boolean deleted, String opened) {
        this.server = server;
        this.depotPath = depotPath;
        this.revision = revision;
        this.deleted = deleted;
        this.opened = opened;
    }

    @Override
    public String getScmPath() {
        return depotPath;
    }

    /** The revision as users write it: "#3" (or "@=12"). */
    @Override
    public String getScmVersionName() {
        return revision;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public byte[] getContent(IProgressMonitor monitor) throws ScmCommunicationException {
        // -q leaves out the header line, so only the file's bytes come back. A deleted revision
        // has no content and gives null without running p4.
        return deleted ? null : server.runRaw("print", "-q", depotPath + revision);
    }

    /**
     * The revision before this one (for a shelved file, the one it was opened at); null when there
     * is none or it deletes the file.
     */
    @Override
    public IScmVersion getPreviousVersion(IProgressMonitor monitor) throws ScmCommunicationException {
        // For example, #5 gives 4 and #1 gives 0, which means there is none. @=12 with opened 5
        // gives 5, and with opened null it gives none.
        String before = revision.startsWith("#") ? String.valueOf(Long.parseLong(revision.substring(1)) - 1) : opened;
        IScmVersion version = before == null || before.equals("0") ? null : server.getVersion(new Tuple<String>(depotPath, before), monitor);
        // A revision the depot doesn't have and a revision that deletes the file both count as no
        // previous version.
        return version == null || version.isDeleted() ? null : version;
    }

    @Override
    public String toString() {
        return depotPath + revision;
    }
}
