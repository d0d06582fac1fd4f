/*
 * Declares the engine's read-only queries behind the reports and searches. Most give their rows as
 * an IQueryResultStream of plain column values, which the caller reads to the end and must close.
 * The application state log instead comes as a typed stream of ApplicationStateLogEntry values.
 * Across the methods, a maxNumRows of 0 or less means no limit and a null LIKE pattern or date
 * bound means no restriction. Text matches ignore case.
 */
package com.welvitro.ccollab.database;

import java.util.Date;

import com.welvitro.database.IDatabaseDialect;
import com.welvitro.streams.ITypedInputStream;

/**
 * The queries of the reports and searches, run against the engine's database.
 */
public interface ICollaboratorStoredProcedures
{
    /**
     * The dialect these queries are written in; a caller building a dynamic report query quotes
     * its values with it before passing the query in.
     */
    IDatabaseDialect getDatabaseDialect();

    /**
     * Runs a query the dynamic report builder made (its values quoted by the dialect), giving at
     * most maxNumRows rows (all when 0 or less).
     */
    IQueryResultStream queryDynamicReport( int maxNumRows, String query );

    /** The highest id in the data model's table, null when it has no rows. */
    Number queryMaxId( String table );

    /** A snapshot of the server's use, as the application state log keeps them. */
    final class ApplicationStateLogEntry
    {
        /**
         * The Date passed in is stored and returned as the same object, so changing it afterwards
         * changes this entry too.
         */
        private final Date snapshotDate;
        /**
         * Counts are plain ints taken as given; nothing here checks that they are non-negative.
         */
        private final int numUsersLoggedIn;
        private final int numUsersActivePastMonth;

        /**
         * Every field is final and set only here, so the entry holds nothing else and cannot be
         * altered except through its Date.
         */
        public ApplicationStateLogEntry( Date snapshotDate, int numUsersLoggedIn, int numUsersActivePastMonth )
        {
            this.snapshotDate = snapshotDate;
            this.numUsersLoggedIn = numUsersLoggedIn;
            this.numUsersActivePastMonth = numUsersActivePastMonth;
        }

        /**
         * Returns the stored instance, not a copy.
         */
        public Date getSnapshotDate()
        {
            return snapshotDate;
        }

        /** The users logged in at the time. */
        public int getNumUsersLoggedIn()
        {
            // A count at the snapshot's moment, not over a span.
            return numUsersLoggedIn;
        }

        /** The users active in the 30 days before. */
        public int getNumUsersActivePastMonth()
        {
            // Together with getNumUsersLoggedIn, lets a report show current use beside recent use
            // for the same snapshot.
            return numUsersActivePastMonth;
        }
    }

    /** The snapshots from start to end (either may be null: no bound), the oldest first. */
    ITypedInputStream<ApplicationStateLogEntry> queryReportApplicationStateLog( Date start, Date end );

    /**
     * The users (login, fullname, email, lastlogin, active) whose login and name match the LIKE
     * patterns, ignoring case (null matches all), by login.
     */
    IQueryResultStream queryReportUserlist( String loginPattern, String namePattern );

    /**
     * The changelists of the period (id, scmidentifier, author, changelistdate, changelistcomment, and reviewcount: the
     * reviews they are in), the latest first.
     */
    IQueryResultStream queryReportChangesList( Date start, Date end );

    /**
     * Each review a changelist of the period is in (changelist id, scmidentifier, author, changelistdate,
     * reviewid, reviewtitle, reviewphase: its database code); only the changelist of the SCM identifier when it is
     * not blank, and of the authors matching the LIKE pattern (ignoring case; null matches all).
     */
    IQueryResultStream queryReportReviewsByChangelist( Date start, Date end, String scmIdentifier, String authorPattern );

    /**
     * The changelists of the period that are in no review (id, scmidentifier, author, changelistdate, changelistcomment),
     * chosen as queryReportReviewsByChangelist chooses them.
     */
    IQueryResultStream queryReportUnreviewedChangelists( Date start, Date end, String scmIdentifier, String authorPattern );

    /**
     * The ids of the reviews whose title contains the text, ignoring case, created from createdAfter on
     * (null: any time), the latest first, at most maxNumRows of them (all when 0 or less).
     */
    IQueryResultStream querySearchReviewText( int maxNumRows, String text, Date createdAfter );

    /**
     * The ids of the reviews with a user comment or file annotation whose text contains the text,
     * ignoring case, the latest review first, at most maxNumRows of them (all when 0 or less).
     */
    IQueryResultStream querySearchReviewByCommentText( int maxNumRows, String text );

    /**
     * The ids of the objects of the row class (e.g. ReviewData: reviews) whose value of a text
     * field of the category with the title (null: any field of the category) contains the text,
     * ignoring case; the largest id first, at most maxNumRows of them (all when 0 or less).
     */
    IQueryResultStream querySearchMetaDataString( int maxNumRows, Class<?> targetDataClass, String category, String fieldTitle, String text );

    /** As querySearchMetaDataString, for the values of multi-line text fields. */
    IQueryResultStream querySearchMetaDataBigString( int maxNumRows, Class<?> targetDataClass, String category, String fieldTitle, String text );

    /** As querySearchMetaDataString, for the chosen items of selection fields: the item's title contains the text. */
    IQueryResultStream querySearchMetaDataSelect( int maxNumRows, Class<?> targetDataClass, String category, String fieldTitle, String text );
    /**
     * The time the user spent on each review in the period (either bound may be null: none), by
     * the spans of activity that started in it (reviewid, reviewtitle, lastactivity: the end of the
     * latest span, durationsecs: their seconds), the latest first.
     */
    IQueryResultStream queryReportUserActivity( int userId, Date start, Date end );

    /**
     * The file versions the user opened in the period (actiondate, reviewid, reviewtitle, filepath),
     * the latest first.
     */
    IQueryResultStream queryReportUserFileActivity( int userId, Date start, Date end );
}
