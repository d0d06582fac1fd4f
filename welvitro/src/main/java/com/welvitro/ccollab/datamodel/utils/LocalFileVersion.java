/*
 * Looks up the version that a new upload of a file is compared with: either the review's current
 * version of the path, or the version with the highest id below a given one. Both return null for
 * a null path or no match, and both only read.
 */
package com.welvitro.ccollab.datamodel.utils;

import java.util.List;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;

/**
 * Finds the earlier version of an uploaded file that a new version is compared with, when the
 * upload (files from a local disk, or a base version the client sent) doesn't name one itself.
 */
public final class LocalFileVersion
{
    private LocalFileVersion()
    {
    }

    /** The review's latest uploaded version of the file at the path, null when it holds none. */
    public static Version findPreviousFileVersion( Review review, String path )
    {
        if ( path == null )
            return null;
        // Returns the first version in getMostRecentVersions whose path is equal.
        for ( Version version : review.getMostRecentVersions() )
            if ( version.getFilePath().equals( path ) )
                return version;
        return null;
    }

    /**
     * The latest version of the file at the path uploaded before the version with the id (a
     * smaller id), among the storage's versions (the review's versions when there is no storage);
     * null when there is none.
     */
    public static Version findPreviousFileVersion( Review review, String path, TempVersionsStorage storage, Integer versionId )
    {
        if ( path == null )
            return null;
        final List<Version> candidates = storage != null ? storage.getVersionsByFilePath( path ) : review.getAllVersionsWithPrevious();
        Version previous = null;
        // Worked example: ids 3, 7 and 9 for the path with versionId 9 give 7, and with versionId
        // null they give 9; versions without an id never count.
        for ( Version version : candidates )
            if ( version.getFilePath().equals( path ) && version.getId() != null && ( versionId == null || version.getId() < versionId )
                 && ( previous == null || previous.getId() < version.getId() ) )
                previous = version;
        return previous;
    }
}
