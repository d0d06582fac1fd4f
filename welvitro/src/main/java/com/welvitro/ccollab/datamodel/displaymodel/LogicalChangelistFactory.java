/*
 * Builds a LogicalChangelist in four steps: it sorts the changelists by their natural order, finds
 * a review that holds all of them, groups every version they carry by file path, and turns each
 * group into a LogicalFileHistory. Files whose latest version is a deletion can be dropped. The
 * review lookup runs only when at least one changelist is given.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;

/**
 * Joins changelists of a review into one logical changelist: every file they change with its
 * history among them, whatever order the changelists are given in.
 */
public class LogicalChangelistFactory
{
    public LogicalChangelistFactory()
    {
    }

    /**
     * The changelists as one change, in the review that holds them all (the latest created one
     * when several do): the changelists in upload order and, by path, the history of each file
     * they change (its versions among them, the first uploaded first). includeDeletedFiles: a file
     * whose latest version among them deletes it is kept (its history ends with the deletion),
     * else it is left out. No changelists give an empty one.
     *
     * @throws IllegalArgumentException when no review holds all the changelists
     */
    public LogicalChangelist createLogicalChangelist( boolean includeDeletedFiles, List<Changelist> changelists )
    {
        final List<Changelist> sorted = new ArrayList<Changelist>( changelists );
        // Sorts a copy using Changelist's natural ordering (the null comparator), so the caller's
        // list is untouched and each path's versions below are collected in that order.
        sorted.sort( null );
        final List<LogicalFileHistory> histories = new ArrayList<LogicalFileHistory>();
        // Returns before the review lookup, so an empty list never throws and gives no histories.
        if ( sorted.isEmpty() )
            return new LogicalChangelist( sorted, histories );

        final Review review = reviewHoldingAll( sorted );
        // A TreeMap keeps the histories sorted by path string; for example, paths b.c and a.c give
        // the history of a.c first.
        final Map<String, List<Version>> byPath = new TreeMap<String, List<Version>>();
        for ( Changelist changelist : sorted )
            for ( Version version : changelist.getVersions() )
                byPath.computeIfAbsent( version.getFilePath(), path -> new ArrayList<Version>() ).add( version );
        for ( Map.Entry<String, List<Version>> file : byPath.entrySet() )
        {
            final LogicalFileHistory history = new LogicalFileHistory( review, file.getKey(), file.getValue() );
            // Only the change type of the last uploaded version counts, so a file deleted in one
            // changelist and changed again in a later one is kept.
            if ( includeDeletedFiles || history.getChangeType( history.getCurrent() ) != ChangeType.DELETED )
                histories.add( history );
        }
        return new LogicalChangelist( sorted, histories );
    }

    /** The latest created review that holds every one of the changelists. */
    private static Review reviewHoldingAll( List<Changelist> changelists )
    {
        final Changelist first = changelists.get( 0 );
        // Only the reviews that reviewsFind returns for the first changelist are tried, in that
        // order; the first whose changelists contain every given one is returned.
        for ( Review review : first.getEngine().reviewsFind( 0, first ) )
            if ( review.getChangelists().containsAll( changelists ) )
                return review;
        throw new IllegalArgumentException( "No review holds all of " + changelists );
    }
}
