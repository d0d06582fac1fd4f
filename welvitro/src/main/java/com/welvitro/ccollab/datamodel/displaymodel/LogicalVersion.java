/*
 * Pairs a stored Version with the LogicalFileHistory it was placed in. Instances are made by the
 * history's constructor and found through fromVersion. Equality and hashing follow the stored
 * version together with the history's path and review.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.Version;

/**
 * A version of a file as it takes its place in the file's history in a review (see
 * LogicalFileHistory): the stored version with the history it belongs to.
 */
public final class LogicalVersion
{
    private final LogicalFileHistory history;
    private final Version realVersion;

    LogicalVersion( LogicalFileHistory history, Version realVersion )
    {
        this.history = history;
        this.realVersion = realVersion;
    }

    /**
     * The place of the version in the history.
     *
     * @throws IllegalArgumentException when the version is not in the history
     */
    public static LogicalVersion fromVersion( LogicalFileHistory history, Version version )
    {
        // Uses the history's linear lookup; throwing instead of returning null is what sets this
        // apart from getLogicalVersion.
        final LogicalVersion logicalVersion = history.getLogicalVersion( version );
        if ( logicalVersion == null )
            throw new IllegalArgumentException( version + " is not in the history of " + history.getFilePath() );
        return logicalVersion;
    }

    public LogicalFileHistory getHistory()
    {
        return history;
    }

    /** The stored version. */
    public Version getRealVersion()
    {
        return realVersion;
    }

    /** Equal when they are the same version in the history of the same file of the same review. */
    @Override
    public boolean equals( Object o )
    {
        if ( !( o instanceof LogicalVersion ) )
            return false;
        final LogicalVersion other = (LogicalVersion) o;
        // History equality compares path and review only, so the same version in two separately
        // built histories of one file and review counts as equal.
        return realVersion.equals( other.realVersion ) && history.equals( other.history );
    }

    @Override
    public int hashCode()
    {
        // Hashing the stored version alone agrees with equals, which requires equal stored
        // versions.
        return realVersion.hashCode();
    }

    @Override
    public String toString()
    {
        return realVersion + " of " + history.getFilePath();
    }

    /** Whether the version stands for a web page attached by its URL (see Version.isRemoteUrl). */
    public boolean isRemoteUrl()
    {
        return realVersion.isRemoteUrl();
    }
}
