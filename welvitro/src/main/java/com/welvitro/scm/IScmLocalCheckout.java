/*
 * Pairs a local file with the repository version it started from.
 */
package com.welvitro.scm;

import java.io.File;

/**
 * A file of a local working copy, with the version it was checked out from.
 */
public interface IScmLocalCheckout {
    public File getLocalFile();

    /**
     * The version the local file started from; null for a file added locally.
     */
    public IScmVersion getBaseVersion();
}
