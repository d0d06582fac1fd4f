/*
 * Points at one path in one commit of a GitRepository and reads it only on request. Content comes
 * from "git cat-file blob commit:path", and git runs again on every call because nothing is
 * cached. The previous version comes from asking the same repository for the same path at
 * "commit^", the first parent.
 */
package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmVersion;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file as a commit leaves it.
 */
final class GitVersion implements IScmVersion {
    private final GitRepository repository;
    private final String path;
    private final String commit;
    private final boolean deleted;

    GitVersion(GitRepository repository, String path, String commit, boolean deleted) {
        this.repository = repository;
        this.path = path;
        this.commit = commit;
        this.deleted = deleted;
    }

    @Override
    public String getScmPath() {
        return path;
    }

    @Override
    public String getScmVersionName() {
        return commit;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public byte[] getContent(IProgressMonitor monitor) throws ScmCommunicationException {
        // A deleted version has no content, so null is returned without running git.
        return deleted ? null : repository.run("cat-file", "blob", commit + ":" + path);
    }

    /** The file in the commit's first parent; null when the commit adds it (or has no parent). */
    @Override
    public IScmVersion getPreviousVersion(IProgressMonitor monitor) throws ScmCommunicationException {
        return repository.getVersion(new Tuple<String>(path, commit + "^"), monitor);
    }

    @Override
    public String toString() {
        return path + "@" + commit;
    }
}
