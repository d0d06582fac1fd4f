package com.welvitro.ccollab.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The figures of one review that the review detail report shows (see Engine.reviewGetSummary):
 * its participants and the time they spent, its defects and comments, and how many changelists
 * and file versions it holds. The figures are read when the summary is made.
 */
public class ReviewSummary
{
    private final Assignment[] assignments;
    private final long[] manMsByAssignment;
    private final List<Defect> defects;
    private final int numComments;
    private final long totalActivityMs;
    private final long reviewerActivityMs;
    private final Date lastActivityDate;
    private final long wallClockDurationMs;
    private final int numCurrentChangelists;
    private final int numCurrentVersions;
    private final int numTotalVersions;
    private final RemoteSystemReviewRelation[] remoteSystemItems;

    ReviewSummary( Review review )
    {
        final Engine engine = review.getEngine();
        final List<Assignment> assignmentList = engine.assignmentsByReview( review );
        assignments = assignmentList.toArray( new Assignment[0] );
        final List<Activity> activities = review.getActivity();
        manMsByAssignment = new long[assignments.length];
        final int[] userIds = new int[assignments.length];
        for ( int i = 0; i < assignments.length; i++ )
            userIds[i] = assignments[i].getUser().getId();
        long total = 0;
        long reviewer = 0;
        long lastEndMs = -1;
        for ( Activity activity : activities )
        {
            final long durationMs = activity.getDurationSecs() * 1000L;
            total += durationMs;
            if ( activity.getCode() == Engine.ACTIVITY_REVIEW )
                reviewer += durationMs;
            lastEndMs = Math.max( lastEndMs, ( activity.getStartSecs() + activity.getDurationSecs() ) * 1000L );
            for ( int i = 0; i < assignments.length; i++ )
                if ( userIds[i] == activity.getUserId() )
                    manMsByAssignment[i] += durationMs;
        }
        totalActivityMs = total;
        reviewerActivityMs = reviewer;
        lastActivityDate = lastEndMs < 0 ? null : new Date( lastEndMs );
        wallClockDurationMs = lastEndMs < 0 ? 0 : Math.max( 0, lastEndMs - review.getCreationDate().getTime() );

        defects = review.getDefects();
        int comments = 0;
        for ( Comment comment : review.getComments() )
            if ( comment.getType().isCountedInMetricsSummary() )
                comments++;
        numComments = comments;

        int versions = 0;
        for ( Changelist changelist : review.getChangelists() )
            versions += changelist.getVersions().size();
        numTotalVersions = versions;
        final List<Version> current = review.getMostRecentVersions();
        numCurrentVersions = current.size();
        final Set<Integer> currentChangelists = new HashSet<Integer>();
        for ( Version version : current )
            currentChangelists.add( version.getChangelist().getId() );
        numCurrentChangelists = currentChangelists.size();

        remoteSystemItems = engine.remoteSystemReviewRelationFind( 0, null, review.getId(), null, null, null, null )
                                  .toArray( new RemoteSystemReviewRelation[0] );
    }

    /** The review's assignments, the first made first. */
    public Assignment[] getAssignments()
    {
        return assignments.clone();
    }

    /** The milliseconds that the user of each assignment (same index as getAssignments) spent on the review. */
    public long[] getManMsByAssignment()
    {
        return manMsByAssignment.clone();
    }

    /** The review's defects, the oldest first. */
    public List<Defect> getDefects()
    {
        return Collections.unmodifiableList( new ArrayList<Defect>( defects ) );
    }

    public int getNumDefects()
    {
        return defects.size();
    }

    /** The comments that people wrote (see CommentType.isCountedInMetricsSummary). */
    public int getNumComments()
    {
        return numComments;
    }

    /** The milliseconds all users spent on the review. */
    public long getTotalActivityMs()
    {
        return totalActivityMs;
    }

    /** The milliseconds spent reviewing (the time of users other than the review's authors). */
    public long getReviewerActivityMs()
    {
        return reviewerActivityMs;
    }

    /** When the last span of activity on the review ended, null when nobody worked on it. */
    public Date getLastActivityDate()
    {
        return lastActivityDate;
    }

    /** The milliseconds from the review's creation to the end of its last activity (0 without activity). */
    public long getWallClockDurationMs()
    {
        return wallClockDurationMs;
    }

    /** The changelists that hold the latest version of at least one of the review's files. */
    public int getNumCurrentChangelists()
    {
        return numCurrentChangelists;
    }

    /** The review's files: one latest version each (see Review.getMostRecentVersions). */
    public int getNumCurrentVersions()
    {
        return numCurrentVersions;
    }

    /** All versions of the review's changelists. */
    public int getNumTotalVersions()
    {
        return numTotalVersions;
    }

    /** The review's links to items of remote systems, the first made first. */
    public RemoteSystemReviewRelation[] getRemoteSystemItems()
    {
        return remoteSystemItems.clone();
    }
}
