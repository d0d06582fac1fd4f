/*
 * Read-only line counts for one version's text: the total lines, and the lines added, changed and
 * removed that together make up the lines affected since the previous version.
 */
package com.welvitro.ccollab.datamodel;

/**
 * The line counts of a text version (see Version.getMetrics).
 */
public interface IFileMetrics
{
    /** The lines of the version's content. */
    int getLines();

    /** The lines added, changed or removed since the previous version (all lines without one). */
    int getLinesAffected();

    /** Of those, the lines added, changed and removed. */
    int getLinesAdded();

    int getLinesModified();

    int getLinesRemoved();
}
