/*
 * Accumulates the outcome of an archive run: a file count and byte total grown by addArchived, and
 * a list grown by addFailed. Both adders are package-private, so only datamodel code fills the
 * result and callers only read it.
 */
package com.welvitro.ccollab.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What archiving the content store did (or, for a preview, would do): the files and bytes
 * archived and the files that could not be.
 */
public class ArchiveResult
{
    private int archivedFileCount;
    private long archivedBytes;
    private final List<String> failedFiles = new ArrayList<String>();

    /**
     * Each call counts one file and adds its size. E.g. files of 100 and 250 bytes give a count of
     * 2 and 350 bytes.
     */
    void addArchived( long bytes )
    {
        archivedFileCount++;
        archivedBytes += bytes;
    }

    void addFailed( String file )
    {
        failedFiles.add( file );
    }

    public int getArchivedFileCount()
    {
        return archivedFileCount;
    }

    public long getArchivedBytes()
    {
        return archivedBytes;
    }

    public int getFailedFileCount()
    {
        return failedFiles.size();
    }

    /** The contents (their digests) that could not be archived, with the reason. */
    public Collection<String> getFailedFiles()
    {
        // Returns the list itself, so a caller holding it sees later additions.
        return failedFiles;
    }
}
