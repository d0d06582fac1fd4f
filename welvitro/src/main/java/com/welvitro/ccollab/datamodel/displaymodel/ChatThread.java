/*
 * Holds one displayed conversation: the version and place it is shown at, the version and place it
 * was started at, and its comments and defects. A null logical version marks a thread about the
 * whole review, and the predicates and the comparator test that first. Threads are built only
 * inside the package, by ChatThreadSetFactory, and a thread carried to another version wraps the
 * same comment and defect lists as the one it came from.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;

/**
 * A conversation of a review as it is shown: its comments and defects at a place of a version of a
 * file (or of the review overall), which is where it was started or that place carried on to a
 * later version of the file (see ChatThreadSetFactory.mapLocator).
 */
public class ChatThread
{
    /** The review's overall threads first, then by file path, version and place. */
    public static final Comparator<ChatThread> BY_VERSION_COMPARATOR = new Comparator<ChatThread>()
    {
        @Override
        public int compare( ChatThread a, ChatThread b )
        {
            // When either thread is review-wide, two review-wide threads order by locator and a
            // review-wide thread comes before any file thread; this also keeps the calls below
            // from reaching a null logical version.
            if ( a.isOverall() || b.isOverall() )
                return a.isOverall() == b.isOverall() ? a.locator.compareTo( b.locator ) : a.isOverall() ? -1 : 1;
            final int byPath = a.getLogicalVersion().getHistory().getFilePath().compareTo( b.getLogicalVersion().getHistory().getFilePath() );
            if ( byPath != 0 )
                return byPath;
            // Within one path, threads order by the id of the stored version they are shown on,
            // then by place.
            final int byVersion = a.getVersion().getId().compareTo( b.getVersion().getId() );
            return byVersion != 0 ? byVersion : a.locator.compareTo( b.locator );
        }
    };

    /**
     * Null for a thread about the whole review; getVersion, isOverall and isFileOverall all follow
     * from it.
     */
    private final LogicalVersion logicalVersion;
    private final ILocator locator;
    /**
     * originVersion and originLocation stay fixed when a thread is carried to another version,
     * while logicalVersion and locator change.
     */
    private final Version originVersion;
    private final ILocator originLocation;
    private final List<Comment> comments;
    private final List<Defect> defects;

    /**
     * Package-private, so only the factory builds threads; the lists are stored as given, not
     * copied.
     */
    ChatThread( LogicalVersion logicalVersion, ILocator locator, Version originVersion, ILocator originLocation, List<Comment> comments,
                List<Defect> defects )
    {
        this.logicalVersion = logicalVersion;
        this.locator = locator;
        this.originVersion = originVersion;
        this.originLocation = originLocation;
        this.comments = comments;
        this.defects = defects;
    }

    /** The comments of the conversation (of every type), the oldest first. */
    public List<Comment> getComments()
    {
        // A read-only view over the list passed in, so later changes to that list still show
        // through.
        return Collections.unmodifiableList( comments );
    }

    /** The defects of the conversation, the oldest first. */
    public List<Defect> getDefects()
    {
        return Collections.unmodifiableList( defects );
    }

    /** The place of the thread in the version it is shown on. */
    public ILocator getLocator()
    {
        return locator;
    }

    /** The version of the file the thread is shown on, null for the review overall. */
    public LogicalVersion getLogicalVersion()
    {
        return logicalVersion;
    }

    /** The stored version the thread is shown on, null for the review overall. */
    public Version getVersion()
    {
        return logicalVersion == null ? null : logicalVersion.getRealVersion();
    }

    /** The version the conversation was started on, null for the review overall. */
    public Version getOriginVersion()
    {
        return originVersion;
    }

    /** The place the conversation was started at. */
    public ILocator getOriginLocation()
    {
        return originLocation;
    }

    /** Whether it is the annotation of a version. */
    public boolean isAnnotation()
    {
        // ChatThreadSet never carries annotations to other versions.
        return locator.getType() == LocatorType.ANNOTATION;
    }

    /** Whether it is about a version as a whole. */
    public boolean isFileOverall()
    {
        // The null check keeps review-wide threads out, whatever their locator type.
        return logicalVersion != null && locator.getType() == LocatorType.OVERALL;
    }

    /** Whether it is about the review as a whole. */
    public boolean isOverall()
    {
        return logicalVersion == null;
    }
}
