/*
 * Gathers versions in lists keyed by file path, skipping nulls and versions already held, and
 * hands out copies of a path's list so that callers cannot change what is kept.
 */
package com.welvitro.ccollab.datamodel.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welvitro.ccollab.datamodel.Version;

/**
 * The versions known while files are added to a review: those the review holds already (and
 * the versions they are compared with), and those made by the upload before its changelists are
 * added to the review; by file path, so that a file's earlier version is found among them (see
 * LocalFileVersion).
 */
public class TempVersionsStorage
{
    private final Map<String, List<Version>> versionsByPath = new HashMap<String, List<Version>>();

    /** Keeps the version (once; null is left out). */
    public void addVersion( Version version )
    {
        if ( version == null )
            return;
        // A path's list is made with its first version; contains uses Version.equals to skip
        // versions already kept.
        final List<Version> versions = versionsByPath.computeIfAbsent( version.getFilePath(), path -> new ArrayList<Version>() );
        if ( !versions.contains( version ) )
            versions.add( version );
    }

    /** Keeps each of the versions (see addVersion), e.g. a new version and the one it is compared with. */
    public void addVersions( Version... versions )
    {
        // Nulls among them are skipped one by one.
        for ( Version version : versions )
            addVersion( version );
    }

    /** The kept versions of the file at the path, in the order they were kept. */
    public List<Version> getVersionsByFilePath( String path )
    {
        final List<Version> versions = versionsByPath.get( path );
        // An unknown path gives a new empty list, never null.
        return versions == null ? new ArrayList<Version>() : new ArrayList<Version>( versions );
    }
}
