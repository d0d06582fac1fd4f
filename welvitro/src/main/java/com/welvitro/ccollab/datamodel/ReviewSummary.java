/*
 * Computes a snapshot of one review's figures once, in the constructor, and serves them through
 * getters and derived ratios. The constructor reads assignments, activity, defects, comments,
 * changelists and versions from the review and the engine. It sums activity time per assignment
 * and overall, and builds two Materials tallies: one over the latest version of each file and one
 * over all versions. Getters that take allVersions choose between the two tallies. Per-hour rates
 * divide by total activity time and densities divide defect counts by units; both return 0 when
 * the divisor is 0.
 */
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
    /**
     * Parallel to manMsByAssignment: index i of one belongs to index i of the other.
     */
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
    /** The figures of the review's latest versions (index 0) and of all its versions (index 1). */
    private final Materials[] materials = new Materials[2];

    /** The kinds, line counts and defects of a set of versions. */
    private static final class Materials
    {
        /**
         * The counters start at 0 and only the constructor increments them; code counts the
         * versions classified as TEXT.
         */
        int code;
        int documents;
        int images;
        int binaries;
        long locTotal;
        long locChanged;
        int codeDefects;
        int imageDefects;
        int binaryDefects;
        int pages;
        int documentDefects;
        int urls;
        int urlDefects;

        /**
         * Classifies each version as one kind and counts kinds and code lines, then assigns each
         * defect to the kind of its version. The defect pass must run second because it uses the
         * map the first pass builds.
         */
        Materials( List<Version> versions, List<Defect> defects, com.welvitro.ccollab.binary.DocumentProvider documentProvider )
        {
            // Maps version id to kind, so defects can be classified by their version id without
            // checking the version again.
            final java.util.Map<Integer, com.welvitro.ccollab.datamodel.client.FileType> kinds =
                new java.util.HashMap<Integer, com.welvitro.ccollab.datamodel.client.FileType>();
            for ( Version version : versions )
            {
                // The checks run in order and the first match wins: a version that is both a
                // remote URL and a document counts only as a URL. Spreadsheets are grouped with
                // binaries, and a version matching none of the checks is TEXT.
                final com.welvitro.ccollab.datamodel.client.FileType kind = version.isRemoteUrl() ? com.welvitro.ccollab.datamodel.client.FileType.URL
                    : version.isDocument() ? com.welvitro.ccollab.datamodel.client.FileType.DOCUMENT
                    : version.isImage() ? com.welvitro.ccollab.datamodel.client.FileType.IMAGE
                    : version.isBinary() || version.isSpreadsheet() ? com.welvitro.ccollab.datamodel.client.FileType.BINARY
                    : com.welvitro.ccollab.datamodel.client.FileType.TEXT;
                kinds.put( version.getId(), kind );
                switch ( kind )
                {
                    case DOCUMENT:
                        documents++;
                        try
                        {
                            // Pages are summed only for documents whose pages the provider can
                            // count; a failure drops that document's pages but the document itself
                            // is still counted.
                            pages += documentProvider.getPageCount( version );
                        }
                        catch ( java.io.IOException | com.welvitro.ccollab.binary.BinaryFileConversionException e )
                        {
                            // a document whose pages can't be rendered counts no pages
                        }
                        break;
                    case IMAGE:
                        images++;
                        break;
                    case BINARY:
                        binaries++;
                        break;
                    case URL:
                        urls++;
                        break;
                    // Only TEXT reaches here, so code and the line counts cover exactly the
                    // versions that are not a URL, document, image or binary.
                    default:
                        code++;
                        final IFileMetrics metrics = version.getMetrics();
                        // A code version without metrics still counts in code but adds nothing to
                        // locTotal or locChanged.
                        if ( metrics != null )
                        {
                            locTotal += metrics.getLines();
                            locChanged += metrics.getLinesAffected();
                        }
                }
            }
            // The same defect list is passed to both tallies. A defect whose version is not in
            // this set gets a null kind and is counted in no per-kind total, so the
            // latest-versions tally can show fewer defects than the all-versions tally.
            for ( Defect defect : defects )
            {
                final com.welvitro.ccollab.datamodel.client.FileType kind = kinds.get( defect.getVersionId() );
                if ( kind == com.welvitro.ccollab.datamodel.client.FileType.TEXT )
                    codeDefects++;
                else if ( kind == com.welvitro.ccollab.datamodel.client.FileType.DOCUMENT )
                    documentDefects++;
                else if ( kind == com.welvitro.ccollab.datamodel.client.FileType.IMAGE )
                    imageDefects++;
                else if ( kind == com.welvitro.ccollab.datamodel.client.FileType.BINARY )
                    binaryDefects++;
                else if ( kind == com.welvitro.ccollab.datamodel.client.FileType.URL )
                    urlDefects++;
            }
        }
    }

    /**
     * Reads everything at once; later changes to the review do not show in this summary.
     */
    ReviewSummary( Review review )
    {
        final Engine engine = review.getEngine();
        final List<Assignment> assignmentList = engine.assignmentsByReview( review );
        assignments = assignmentList.toArray( new Assignment[0] );
        final List<Activity> activities = review.getActivity();
        manMsByAssignment = new long[assignments.length];
        final int[] userIds = new int[assignments.length];
        // User ids are fetched once per assignment, so the activity loop compares ints and does
        // not load users again for each activity.
        for ( int i = 0; i < assignments.length; i++ )
            userIds[i] = assignments[i].getUser().getId();
        long total = 0;
        long reviewer = 0;
        long lastEndMs = -1;
        for ( Activity activity : activities )
        {
            // Activity is kept in seconds; multiplying by 1000L makes the product a long.
            final long durationMs = activity.getDurationSecs() * 1000L;
            total += durationMs;
            // Only activities with code ACTIVITY_REVIEW count as reviewer time, while the total
            // counts every activity.
            if ( activity.getCode() == Engine.ACTIVITY_REVIEW )
                reviewer += durationMs;
            // Computes the end of the activity in ms: a start of 100 s and a duration of 20 s give
            // 120000. lastEndMs keeps the latest end and stays -1 when there are no activities.
            lastEndMs = Math.max( lastEndMs, ( activity.getStartSecs() + activity.getDurationSecs() ) * 1000L );
            // Every assignment whose user matches gets the duration. A user with two assignments
            // therefore has the time counted in both, and time of users without an assignment
            // appears only in the totals.
            for ( int i = 0; i < assignments.length; i++ )
                if ( userIds[i] == activity.getUserId() )
                    manMsByAssignment[i] += durationMs;
        }
        totalActivityMs = total;
        reviewerActivityMs = reviewer;
        lastActivityDate = lastEndMs < 0 ? null : new Date( lastEndMs );
        // Clamped at 0 so activity that ends before the review's creation never gives a negative
        // duration; creation at 50000 ms and a last end at 120000 ms give 70000.
        wallClockDurationMs = lastEndMs < 0 ? 0 : Math.max( 0, lastEndMs - review.getCreationDate().getTime() );

        defects = review.getDefects();
        int comments = 0;
        // Only comments whose type is counted in the metrics summary are tallied.
        for ( Comment comment : review.getComments() )
            if ( comment.getType().isCountedInMetricsSummary() )
                comments++;
        numComments = comments;

        int versions = 0;
        // Sums the versions of every changelist, so a file changed in three changelists adds
        // three.
        for ( Changelist changelist : review.getChangelists() )
            versions += changelist.getVersions().size();
        numTotalVersions = versions;
        final List<Version> current = review.getMostRecentVersions();
        numCurrentVersions = current.size();
        // Uses a set so several latest versions from the same changelist count it once; latest
        // versions in changelists 4, 4 and 7 give 2.
        final Set<Integer> currentChangelists = new HashSet<Integer>();
        for ( Version version : current )
            currentChangelists.add( version.getChangelist().getId() );
        numCurrentChangelists = currentChangelists.size();

        // Index 0 holds the latest versions and index 1 all versions, which is the order
        // materials(boolean) relies on.
        materials[0] = new Materials( current, defects, engine.getDocumentProvider() );
        materials[1] = new Materials( review.getAllVersions(), defects, engine.getDocumentProvider() );

        // Only the review id is given as a filter; the other arguments are left as 0 or null.
        remoteSystemItems = engine.remoteSystemReviewRelationFind( 0, null, review.getId(), null, null, null, null )
                                  .toArray( new RemoteSystemReviewRelation[0] );
    }

    /** The review's assignments, the first made first. */
    public Assignment[] getAssignments()
    {
        // Cloned so callers can't alter the summary's array; the Assignment objects themselves are
        // shared.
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
        // Copied and wrapped, so callers can't change the stored list.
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

    /**
     * false selects the latest-versions tally and true selects the all-versions tally.
     */
    private Materials materials( boolean allVersions )
    {
        return materials[allVersions ? 1 : 0];
    }

    /** The count per hour of all users' time on the review, 0 without such time. */
    private double perManHour( double count )
    {
        // Scales a count to an hourly rate: 500 lines over 7,200,000 ms (2 hours) give 500 ×
        // 3,600,000 / 7,200,000 = 250.
        return totalActivityMs == 0 ? 0 : count * 3600000.0 / totalActivityMs;
    }

    /** The defects per unit, 0 without units. */
    private static double density( int defects, double units )
    {
        // For example, 3 defects over 1.5 units give 2.0.
        return units == 0 ? 0 : defects / units;
    }

    /** The latest versions that are code (text, see Version.getKind). */
    public int getNumCurrentCodeVersions()
    {
        return materials( false ).code;
    }

    /** All versions that are code. */
    public int getNumCodeVersions()
    {
        return materials( true ).code;
    }

    public int getNumCurrentDocumentVersions()
    {
        return materials( false ).documents;
    }

    public int getNumDocumentVersions()
    {
        return materials( true ).documents;
    }

    public int getNumCurrentImageVersions()
    {
        return materials( false ).images;
    }

    public int getNumImageVersions()
    {
        return materials( true ).images;
    }

    /** The latest versions of binary files and spreadsheets. */
    public int getNumCurrentBinaryVersions()
    {
        return materials( false ).binaries;
    }

    /** All versions of binary files and spreadsheets. */
    public int getNumBinaryVersions()
    {
        return materials( true ).binaries;
    }

    /** The lines of the code versions (see Version.getMetrics), of all versions or of the latest ones. */
    public long getLocTotal( boolean allVersions )
    {
        return materials( allVersions ).locTotal;
    }

    /** The lines the code versions added, changed or removed (see Version.getMetrics). */
    public long getLocChanged( boolean allVersions )
    {
        return materials( allVersions ).locChanged;
    }

    public double getLocTotalPerManHour( boolean allVersions )
    {
        return perManHour( getLocTotal( allVersions ) );
    }

    public double getLocChangedPerManHour( boolean allVersions )
    {
        return perManHour( getLocChanged( allVersions ) );
    }

    public double getImagesPerManHour( boolean allVersions )
    {
        return perManHour( materials( allVersions ).images );
    }

    public double getBinariesPerManHour( boolean allVersions )
    {
        return perManHour( materials( allVersions ).binaries );
    }

    /** The defects on the code versions per thousand of their lines. */
    public double getDefectsPerKLocTotal( boolean allVersions )
    {
        // The units are thousands of lines, so 1500 lines become 1.5; only defects on TEXT
        // versions count.
        return density( materials( allVersions ).codeDefects, getLocTotal( allVersions ) / 1000.0 );
    }

    /** The defects on the code versions per thousand of the lines they changed. */
    public double getDefectsPerKLocChanged( boolean allVersions )
    {
        return density( materials( allVersions ).codeDefects, getLocChanged( allVersions ) / 1000.0 );
    }

    public double getDefectsPerImage( boolean allVersions )
    {
        return density( materials( allVersions ).imageDefects, materials( allVersions ).images );
    }

    public double getDefectsPerBinaryFile( boolean allVersions )
    {
        return density( materials( allVersions ).binaryDefects, materials( allVersions ).binaries );
    }

    /** The pages of the document versions (as the engine's document provider renders them). */
    public int getPages( boolean allVersions )
    {
        return materials( allVersions ).pages;
    }

    public double getPagesPerManHour( boolean allVersions )
    {
        return perManHour( getPages( allVersions ) );
    }

    /** The defects on the document versions per page. */
    public double getDefectsPerDocumentPage( boolean allVersions )
    {
        // Documents whose pages couldn't be counted still add their defects but no pages, which
        // raises this ratio.
        return density( materials( allVersions ).documentDefects, getPages( allVersions ) );
    }

    /** The latest versions that are web pages attached by their address (see Version.isRemoteUrl). */
    public int getNumCurrentUrlVersions()
    {
        return materials( false ).urls;
    }

    public int getNumUrlVersions()
    {
        return materials( true ).urls;
    }

    public double getUrlsPerManHour( boolean allVersions )
    {
        return perManHour( materials( allVersions ).urls );
    }

    public double getDefectsPerURL( boolean allVersions )
    {
        // A defect on a URL version counts here only if that version is in the chosen tally.
        return density( materials( allVersions ).urlDefects, materials( allVersions ).urls );
    }
}
