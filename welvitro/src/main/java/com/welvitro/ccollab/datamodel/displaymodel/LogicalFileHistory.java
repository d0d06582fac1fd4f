/*
 * Builds an ordered list of versions from the uploaded versions of one path in one review. Before
 * each upload it inserts the version that upload is compared with, when that version was not
 * uploaded itself. The uploads are also kept as a second list. getBase, getPrevious and
 * getLogicalVersion map stored versions back to their LogicalVersion by a linear scan of the full
 * list, and every LogicalVersion points back to this history.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;

/**
 * The history of one file in a review: the versions of the file that were uploaded to the review,
 * in the order they were uploaded, each preceded by the version it is compared with (the file
 * before the change) when that one was not uploaded itself. The first of them that was not
 * uploaded is the file as it was before the review (the base); a file added in the review has none.
 */
public class LogicalFileHistory
{
    private final Review review;
    private final String filePath;
    /** All versions, the oldest first. */
    private final List<LogicalVersion> versions = new ArrayList<LogicalVersion>();
    /** The uploaded versions, the first uploaded first. */
    private final List<LogicalVersion> uploaded = new ArrayList<LogicalVersion>();

    /**
     * The history of the file at the path in the review, of its uploaded versions (the first
     * uploaded first, at least one).
     */
    public LogicalFileHistory( Review review, String filePath, List<Version> uploadedVersions )
    {
        // At least one upload is required because getFirst, getCurrent and getBase read the first
        // or last index of the upload list.
        if ( uploadedVersions.isEmpty() )
            throw new IllegalArgumentException( filePath + " has no version in " + review.getDisplayText( false ) );
        this.review = review;
        this.filePath = filePath;
        // Tracks the stored versions already placed, so a previous version shared by several
        // uploads, or an upload given twice, is added only once.
        final List<Version> real = new ArrayList<Version>();
        for ( Version version : uploadedVersions )
        {
            final Version previous = version.getPreviousVersion();
            // Example: uploads v2 (previous v1) and v3 (previous v2) give versions [v1, v2, v3]
            // and uploads [v2, v3]. v1 is placed once ahead of v2, and v2 is not placed as a
            // previous because it is itself an upload.
            if ( previous != null && !real.contains( previous ) && !uploadedVersions.contains( previous ) )
            {
                real.add( previous );
                versions.add( new LogicalVersion( this, previous ) );
            }
            // This is false only when the same version appears twice in the uploads, because a
            // previous is never placed when it is an upload; the repeat is ignored.
            if ( !real.contains( version ) )
            {
                real.add( version );
                final LogicalVersion logicalVersion = new LogicalVersion( this, version );
                versions.add( logicalVersion );
                uploaded.add( logicalVersion );
            }
        }
    }

    public Review getReview()
    {
        return review;
    }

    /** The path of the file in the review. */
    public String getFilePath()
    {
        return filePath;
    }

    /** All versions of the history, the oldest first. */
    public List<LogicalVersion> getVersions()
    {
        return Collections.unmodifiableList( versions );
    }

    /** The versions uploaded to the review, the first uploaded first. */
    public List<LogicalVersion> getUploadedVersions()
    {
        return Collections.unmodifiableList( uploaded );
    }

    /** The file as it was before the review (the version the first upload is compared with), null for a file added in the review. */
    public LogicalVersion getBase()
    {
        // The constructor always places the first upload's previous, either as a non-uploaded
        // version or as an upload, so the lookup finds it whenever it is non-null.
        final Version previous = uploaded.get( 0 ).getRealVersion().getPreviousVersion();
        return previous == null ? null : getLogicalVersion( previous );
    }

    /** The first version uploaded to the review. */
    public LogicalVersion getFirst()
    {
        return uploaded.get( 0 );
    }

    /** The latest version uploaded to the review. */
    public LogicalVersion getCurrent()
    {
        return uploaded.get( uploaded.size() - 1 );
    }

    /** The place of the version in the history, null when it is not in it. */
    public LogicalVersion getLogicalVersion( Version version )
    {
        // Matches by Version.equals over all versions, uploaded or not, in time linear in the
        // history's length.
        for ( LogicalVersion logicalVersion : versions )
            if ( logicalVersion.getRealVersion().equals( version ) )
                return logicalVersion;
        return null;
    }

    /** The version that the version is compared with (the file before its change), null when there is none. */
    public LogicalVersion getPrevious( LogicalVersion version )
    {
        // For an upload, the previous is always in the history. A non-uploaded version's own
        // previous was never placed, so for it the result is null.
        final Version previous = version.getRealVersion().getPreviousVersion();
        return previous == null ? null : getLogicalVersion( previous );
    }

    /** How the version changed the file. */
    public ChangeType getChangeType( LogicalVersion version )
    {
        return version.getRealVersion().getChangeType();
    }

    /** Equal when they are the histories of the same path in the same review. */
    @Override
    public boolean equals( Object o )
    {
        if ( !( o instanceof LogicalFileHistory ) )
            return false;
        final LogicalFileHistory other = (LogicalFileHistory) o;
        return filePath.equals( other.filePath ) && review.equals( other.review );
    }

    @Override
    public int hashCode()
    {
        // Hashes the path alone, which stays consistent with equals because equal histories share
        // their path.
        return filePath.hashCode();
    }
}
