/*
 * Pairs each user-activity query with the table columns that display it. Model holds one user and,
 * for each report, offers a column list and a data method. Each data method returns a stream whose
 * rows line up cell for cell with its columns. The stored procedures are fetched from the user's
 * engine on every call. Both data methods treat the start bound as inclusive and the end bound as
 * exclusive.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAgeSeconds;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.IDataColumn;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The activity of one user over a period, as the user detail report shows it: the time spent on
 * each review, and the file versions opened.
 */
public final class UserActivity
{
    private UserActivity()
    {
    }

    /**
     * The user's activity rows, read from the database for a period (either bound may be null:
     * none); the columns of each table match the rows of its query, cell for cell.
     */
    public static class Model
    {
        private final User user;

        public Model( User user )
        {
            this.user = user;
        }

        /** Review ID, title, the end of the latest activity, and the seconds spent (the fourth cell). */
        public List<IDataColumn> getUserActivityColumns()
        {
            // The four columns show the query's review id, title, latest activity end and summed
            // duration in seconds, in that order.
            return Arrays.<IDataColumn>asList( new DataColumnNumeric( "Review ID" ), new DataColumn( "Review Title" ),
                                               new DataColumnDateTime( "Last Activity", user ), new DataColumnAgeSeconds( "Activity" ) );
        }

        /** Per review, the spans of activity that started in the period, the latest first. */
        public IQueryResultStream getUserActivityData( Date low, Date high )
        {
            // Rows are grouped per review, so each review appears once with its total time across
            // all of its spans.
            return getStoredProcedures().queryReportUserActivity( user.getId(), low, high );
        }

        /** When the file was opened, the review's ID and title, and the file's path. */
        public List<IDataColumn> getUserFileActivityColumns()
        {
            // The order follows the query: action date, review id, review title, then file path.
            return Arrays.<IDataColumn>asList( new DataColumnDateTime( "File opened on", user ), new DataColumnNumeric( "Review ID" ),
                                               new DataColumn( "Review Title" ), new DataColumnPath( "File" ) );
        }

        /** The file versions the user opened in the period, the latest first. */
        public IQueryResultStream getUserFileActivityData( Date low, Date high )
        {
            return getStoredProcedures().queryReportUserFileActivity( user.getId(), low, high );
        }

        /**
         * Looked up again on every call rather than cached in the model.
         */
        private ICollaboratorStoredProcedures getStoredProcedures()
        {
            return user.getEngine().getImplData().getStoredProcedures();
        }
    }
}
