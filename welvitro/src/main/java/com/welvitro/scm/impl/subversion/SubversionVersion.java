/*
 * Identifies a file by its path from the repository root and a revision number. Content comes from
 * svn cat against the root URL, fetched again on every call. The predecessor is found by asking
 * the repository about the same path one revision earlier.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmVersion;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file in a revision; the path is taken from the repository root ("/trunk/a.txt").
 */
final class SubversionVersion implements IScmVersion {
    private final SubversionRepository repository;
    private final String path;
    private final String revision;
    private final boolean deleted;

    SubversionVersion(SubversionRepository repository, String path, String revision, boolean deleted) {
        this.repository = repository;
        this.path = path;
        this.revision = revision;
        this.deleted = deleted;
    }

    @Override
    public String getScmPath() {
        return path;
    }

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
        // A deleted version has no content and returns null without running svn; the @ peg makes
        // svn read the path as it was in that revision.
        return deleted ? null : repository.getClient().run("cat", repository.getRoot() + path + "@" + revision);
    }

    /** The file in the revision before; null when this revision adds it. */
    @Override
    public IScmVersion getPreviousVersion(IProgressMonitor monitor) throws ScmCommunicationException {
        // The revision has to be numeric; e.g. "/trunk/a.txt" at "42" is looked up at "41", and
        // getVersion gives null when svn has no such path there.
        return repository.getVersion(new Tuple<String>(path, String.valueOf(Long.parseLong(revision) - 1)), monitor);
    }

    @Override
    public String toString() {
        return path + "@" + revision;
    }
}
