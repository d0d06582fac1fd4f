/*
 * Pairs a local file with the version it started from. The repositories pass a null base for files
 * that are new or outside version control, and nothing here checks either value.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;

import java.io.File;

/**
 * A local file and the version it was checked out from.
 */
public final class ScmLocalCheckout implements IScmLocalCheckout {
    private final File file;
    private final IScmVersion baseVersion;

    public ScmLocalCheckout(File file, IScmVersion baseVersion) {
        this.file = file;
        this.baseVersion = baseVersion;
    }

    @Override
    public File getLocalFile() {
        return file;
    }

    @Override
    public IScmVersion getBaseVersion() {
        return baseVersion;
    }
}
