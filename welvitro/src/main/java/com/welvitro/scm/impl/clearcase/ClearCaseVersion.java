/*
 * Names one element version and fetches its bytes through the view that created it.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A version of an element, such as "/main/3".
 */
final class ClearCaseVersion implements IScmVersion {
    private final ClearCaseView view;
    private final String path;
    private final String version;

    ClearCaseVersion(ClearCaseView view, String path, String version) {
        this.view = view;
        this.path = path;
        this.version = version;
    }

    @Override
    public String getScmPath() {
        return path;
    }

    @Override
    public String getScmVersionName() {
        return version;
    }

    /** Removing a name from a directory leaves the element's versions; none of them is a deletion. */
    @Override
    public boolean isDeleted() {
        // As a result, getContent is always attempted, even for a version whose name is later
        // removed from its directory.
        return false;
    }

    @Override
    public byte[] getContent(IProgressMonitor monitor) throws ScmCommunicationException {
        return view.content(path, version);
    }

    @Override
    public String toString() {
        // Uses the path@@version form that content() also passes to cleartool, for example
        // "/vob/a.c@@/main/3".
        return path + "@@" + version;
    }
}
