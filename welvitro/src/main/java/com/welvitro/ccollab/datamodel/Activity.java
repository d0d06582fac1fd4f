/*
 * Represents one activity row: user and review ids, a one-character code, a start time and a
 * duration, all fixed after construction. The constructor reads result columns by position in the
 * order COLUMNS names them, so the two must change together. getSummary adds up durations per code
 * into a Summary.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A span of time a user spent on a review (table activity, recorded by
 * Workflow.registerUserActivity): its start (seconds since 1970), length in seconds and code,
 * 'R' for time spent reviewing and 'A' for time the review's authors spent.
 */
public class Activity
{
    /**
     * The order here fixes the column indexes 1 to 6 the constructor reads. The alias a must be
     * the activity table in the query that uses this list.
     */
    static final String COLUMNS = "a.activity_id, a.activity_userid, a.activity_reviewid, a.activity_code, a.activity_startsecs, a.activity_durationsecs";

    /** The seconds a set of activities adds up to, by code. */
    public static final class Summary
    {
        /**
         * Public fields that start at zero and are filled by getSummary.
         */
        public long secondsForReview;
        public long secondsForAuthor;
    }

    private final int id;
    private final int userId;
    private final int reviewId;
    private final char code;
    private final long startSecs;
    private final long durationSecs;

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Activity( ResultSet rs ) throws SQLException
    {
        this.id = rs.getInt( 1 );
        this.userId = rs.getInt( 2 );
        this.reviewId = rs.getInt( 3 );
        // Only the first character of the code column is kept.
        this.code = rs.getString( 4 ).charAt( 0 );
        this.startSecs = rs.getLong( 5 );
        this.durationSecs = rs.getLong( 6 );
    }

    public int getId()
    {
        return id;
    }

    public int getUserId()
    {
        return userId;
    }

    public int getReviewId()
    {
        return reviewId;
    }

    public char getCode()
    {
        return code;
    }

    public long getStartSecs()
    {
        return startSecs;
    }

    public long getDurationSecs()
    {
        return durationSecs;
    }

    /** The seconds of the activities with code 'R' and with code 'A'. */
    public static Summary getSummary( List<Activity> activities )
    {
        final Summary summary = new Summary();
        for ( Activity activity : activities )
        {
            // Codes other than the review and author codes add nothing. E.g. review 60, author 30
            // and review 15 give 75 seconds for review and 30 for author.
            if ( activity.code == Engine.ACTIVITY_REVIEW )
                summary.secondsForReview += activity.durationSecs;
            else if ( activity.code == Engine.ACTIVITY_AUTHOR )
                summary.secondsForAuthor += activity.durationSecs;
        }
        return summary;
    }
}
