/*
 * Describes one revision of one file. It has a repository path and a version name, it may be a
 * deletion, and its bytes are fetched on demand through a monitor. A version can also link to the
 * version it changed.
 */
package com.welvitro.scm;

import com.welvitro.cmdline.ScmCommunicationException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One version of one file in a version-control system.
 */
public interface IScmVersion {
    /**
     * The file's path in the repository.
     */
    public String getScmPath();

    /**
     * The system's name of this version (revision number, commit id...).
     */
    public String getScmVersionName();

    /**
     * True when this version removes the file; it then has no content.
     */
    public boolean isDeleted();

    /**
     * The file's bytes in this version; null for a deleted file.
     */
    public byte[] getContent(IProgressMonitor monitor) throws ScmCommunicationException;

    /**
     * The file's version that this one changes (the file before the change in the system); null
     * when this version adds the file, or when the system's back end does not look it up.
     */
    public default IScmVersion getPreviousVersion(IProgressMonitor monitor) throws ScmCommunicationException {
        // ClearCaseVersion does not override this method, so ClearCase versions never report a
        // previous version.
        return null;
    }
}
