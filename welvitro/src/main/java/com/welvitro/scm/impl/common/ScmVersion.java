/*
 * Describes one file version by its path and version name. It fetches the content only when asked,
 * through a reader supplied by the repository that created it.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A version of a file whose content its system's command line reads on demand.
 */
public final class ScmVersion implements IScmVersion {
    /**
     * Reads a version's content from the system.
     */
    public interface ContentReader {
        /**
         * The reader is given the version itself, so one reader can serve many versions by using
         * their path and name.
         */
        public byte[] read(ScmVersion version) throws ScmCommunicationException;
    }

    private final String path;
    private final String name;
    private final boolean deleted;
    private final ContentReader reader;

    public ScmVersion(String path, String name, boolean deleted, ContentReader reader) {
        this.path = path;
        this.name = name;
        this.deleted = deleted;
        this.reader = reader;
    }

    @Override
    public String getScmPath() {
        return path;
    }

    @Override
    public String getScmVersionName() {
        return name;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public byte[] getContent(IProgressMonitor monitor) throws ScmCommunicationException {
        // A deleted version returns null without calling the reader. Every other call runs the
        // reader again; nothing is cached.
        return deleted ? null : reader.read(this);
    }

    @Override
    public String toString() {
        return path + "@" + name;
    }
}
