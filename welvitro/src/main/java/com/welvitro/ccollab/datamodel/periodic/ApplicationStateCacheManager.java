/*
 * One enum instance runs as a periodic task. run checks that the engine is valid and calls update,
 * which fills a new Snapshot from counting queries, the in-memory login counter and the stored
 * licence, appends a row to applicationstatelog, and only then replaces the volatile snapshot
 * field. Readers call getSnapshot without locks, since a Snapshot is filled in before it is
 * published and nothing writes to it afterwards. If a query or the insert fails, update throws and
 * the previous snapshot stays in place. The first run has no initial delay, and later ones come
 * every five minutes.
 */
package com.welvitro.ccollab.datamodel.periodic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import com.welvitro.ccollab.datamodel.ActiveUserCounterSingleton;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * Keeps a snapshot of the server's state (reviews, users, licence) for the monitoring bean; a
 * periodic task takes it anew every few minutes, so that reading it costs no database work. Each
 * snapshot's user counts are also logged (table applicationstatelog) for the charts of use over time.
 */
public enum ApplicationStateCacheManager implements IPeriodicTask
{
    /**
     * Being an enum constant makes this the one instance, so the scheduler and every reader share
     * the same snapshot.
     */
    INSTANCE;

    /**
     * 5 * 60 * 1000 = 300,000 ms, the five minutes between runs.
     */
    private static final long MILLIS_BETWEEN_UPDATES = 5 * 60 * 1000L;
    /**
     * 86,400,000 ms. Because this is a long, 30 * DAY_MILLIS (2,592,000,000) is worked out without
     * int overflow.
     */
    private static final long DAY_MILLIS = 24 * 3600 * 1000L;

    /**
     * volatile, so a snapshot published by the task's thread is seen by readers on other threads
     * whole, old or new. The first snapshot has a null update time, so getMillisSinceLastUpdate
     * gives -1.
     */
    private volatile Snapshot snapshot = new Snapshot();

    /** The state as last taken (before the first update: no counts, "Not updated yet"). */
    public Snapshot getSnapshot()
    {
        return snapshot;
    }

    /** Takes the snapshot anew through the engine. */
    public void update( Engine engine )
    {
        // A fresh object is filled and swapped in at the end, so readers never see a half-taken
        // state.
        final Snapshot next = new Snapshot();
        next.updated = new Date();
        next.productName = Product.current.getProductName();
        // The connection belongs to the engine; this method uses it but never closes it.
        final Connection connection = engine.getImplData().getConnection();
        try
        {
            next.numReviews = count( connection, "SELECT COUNT(*) FROM review" );
            next.numReviewsCompleted = count( connection, "SELECT COUNT(*) FROM review WHERE review_phaseid = ?", Phase.COMPLETED.getDbCode() );
            // Rejected and cancelled reviews count in neither figure, so completed plus in
            // progress can be less than numReviews.
            next.numReviewsInProgress = count( connection, "SELECT COUNT(*) FROM review WHERE review_phaseid NOT IN (?, ?, ?)",
                                               Phase.COMPLETED.getDbCode(), Phase.REJECTED.getDbCode(), Phase.CANCELLED.getDbCode() );
            next.numUsers = count( connection, "SELECT COUNT(*) FROM user" );
            // The flags are stored as single characters, bound here as one-character strings.
            next.numUsersDisabled = count( connection, "SELECT COUNT(*) FROM user WHERE user_active = ?", Engine.CHAR_N.toString() );
            next.numUsersWithAdminAccess = count( connection, "SELECT COUNT(*) FROM user WHERE user_admin = ?", Engine.CHAR_Y.toString() );
            // The cutoff is measured from the snapshot time: a snapshot taken at 12:00 counts
            // users active since 12:00 the day before.
            next.numUsersActivePast24Hours = count( connection, "SELECT COUNT(*) FROM user WHERE user_lastactivity >= ?",
                                                    new Timestamp( next.updated.getTime() - DAY_MILLIS ) );
            // Likewise, a snapshot taken at 12:00 counts users active since 12:00 thirty days
            // earlier.
            next.numUsersActivePast30Days = count( connection, "SELECT COUNT(*) FROM user WHERE user_lastactivity >= ?",
                                                   new Timestamp( next.updated.getTime() - 30 * DAY_MILLIS ) );
        }
        catch ( SQLException e )
        {
            // The partial snapshot is dropped and the one already published stays in place.
            throw new DataModelException( "Could not take the state of the server: " + e.getMessage(), e );
        }
        // Taken from the size of the map of active users held in memory, not from the database.
        next.numUsersCurrentlyLoggedIn = ActiveUserCounterSingleton.getInstance().getActiveUsersMap().size();
        // Each update appends one row, building a log over time of logged-in and 30-day active
        // users; nothing here deletes older rows.
        try ( PreparedStatement insert = connection.prepareStatement( "INSERT INTO applicationstatelog (applicationstatelog_snapshotdate, "
            + "applicationstatelog_numusersloggedin, applicationstatelog_numusersactivepastmonth) VALUES (?, ?, ?)" ) )
        {
            // Bound through the same DatabaseEngineImplementation.utcCalendar() that count uses
            // for its cutoffs.
            insert.setTimestamp( 1, new Timestamp( next.updated.getTime() ), DatabaseEngineImplementation.utcCalendar() );
            insert.setInt( 2, next.numUsersCurrentlyLoggedIn );
            insert.setInt( 3, next.numUsersActivePast30Days );
            insert.executeUpdate();
        }
        catch ( SQLException e )
        {
            // If this insert fails, the counts above are lost too, since the snapshot is published
            // only at the end.
            throw new DataModelException( "Could not log the state of the server: " + e.getMessage(), e );
        }
        final LicenseCode code = LicenseManager.getStoredLicenseCode( engine );
        if ( code != null )
        {
            // Trial wins over floating: a trial with floating seats still shows "Trial"; otherwise
            // any floating seat makes it "Floating".
            next.licenseType = code.isTrial() ? "Trial" : code.getNumFloatingUsers() > 0 ? "Floating" : "Fixed";
            // Both kinds of seat are added: 5 fixed and 20 floating give 25.
            next.licenseSeatsAllowed = code.getNumFixedUsers() + code.getNumFloatingUsers();
            // Seats in use are counted from the floating list when the licence has floating seats,
            // and from the fixed list otherwise, never from both.
            next.licenseSeatsInUse = code.getNumFloatingUsers() > 0 ? LicenseCode.getFloatingSeatsInUse( engine ).length
                                                                    : LicenseCode.getFixedSeatsInUse( engine ).length;
            next.licenseExpirationDate = code.getExpirationDate();
            next.licenseUpgradesExpirationDate = code.getUpgradeExpirationDate();
            next.licenseCompanyKey = code.getCompanyKey();
        }
        // The node ID and the codes are read whether or not a licence code is stored.
        next.licenseNodeId = engine.getSystemGlobals().getServerLicenseNodeIDString();
        final String list = engine.getSystemGlobals().getLicenseList();
        // The trimmed list is split on runs of whitespace, so "A  B\nC" gives three codes; null or
        // blank gives an empty array, never null.
        next.licenseCodes = list == null || list.trim().isEmpty() ? new String[0] : list.trim().split( "\\s+" );
        // Published last, in one volatile write, so the whole snapshot becomes visible at once.
        snapshot = next;
    }

    /**
     * Binds each value by position, Timestamps through the UTC calendar and everything else with
     * setObject, and returns the first column of the first row. Both the statement and the result
     * set are closed before it returns.
     */
    private static int count( Connection connection, String sql, Object... values ) throws SQLException
    {
        try ( PreparedStatement query = connection.prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
            {
                if ( values[i] instanceof Timestamp )
                    query.setTimestamp( i + 1, (Timestamp) values[i], DatabaseEngineImplementation.utcCalendar() );
                else
                    query.setObject( i + 1, values[i] );
            }
            try ( ResultSet rs = query.executeQuery() )
            {
                rs.next();
                return rs.getInt( 1 );
            }
        }
    }

    @Override
    public String getTitle()
    {
        return "Application state for monitoring";
    }

    /** Takes the snapshot once the database holds the data model (the server also starts without one). */
    @Override
    public void run( Engine engine )
    {
        // Until the engine reports valid, runs do nothing and the snapshot keeps its previous
        // value.
        if ( engine.isValid() )
            update( engine );
    }

    @Override
    public long getInitialDelay( Engine engine )
    {
        // No initial delay, unlike the five minutes between later runs.
        return 0;
    }

    @Override
    public long getTimeBetweenRuns( Engine engine )
    {
        return MILLIS_BETWEEN_UPDATES;
    }

    /** The state of the server at one moment. */
    public static final class Snapshot
    {
        /**
         * null until the first update sets it to the moment the snapshot was taken.
         */
        private Date updated;
        private String productName;
        private int numReviews;
        private int numReviewsInProgress;
        private int numReviewsCompleted;
        private int numUsers;
        private int numUsersDisabled;
        private int numUsersWithAdminAccess;
        private int numUsersCurrentlyLoggedIn;
        private int numUsersActivePast24Hours;
        private int numUsersActivePast30Days;
        /**
         * Stays null without a stored licence code, as do the dates and company key; the seat
         * counts stay 0.
         */
        private String licenseType;
        private int licenseSeatsAllowed;
        private int licenseSeatsInUse;
        private Date licenseExpirationDate;
        private Date licenseUpgradesExpirationDate;
        private String licenseNodeId;
        private String licenseCompanyKey;
        /**
         * Starts empty, so getLicenseCodes never returns null.
         */
        private String[] licenseCodes = new String[0];

        public String getProductName()
        {
            return productName;
        }

        public int getNumReviews()
        {
            return numReviews;
        }

        public int getNumReviewsInProgress()
        {
            return numReviewsInProgress;
        }

        public int getNumReviewsCompleted()
        {
            return numReviewsCompleted;
        }

        public int getNumUsers()
        {
            return numUsers;
        }

        public int getNumUsersDisabled()
        {
            return numUsersDisabled;
        }

        public int getNumUsersWithAdminAccess()
        {
            return numUsersWithAdminAccess;
        }

        public int getNumUsersCurrentlyLoggedIn()
        {
            return numUsersCurrentlyLoggedIn;
        }

        public int getNumUsersActivePast24Hours()
        {
            return numUsersActivePast24Hours;
        }

        public int getNumUsersActivePast30Days()
        {
            return numUsersActivePast30Days;
        }

        /** Fixed, Floating or Trial; null without a licence. */
        public String getLicenseType()
        {
            return licenseType;
        }

        public int getLicenseSeatsAllowed()
        {
            return licenseSeatsAllowed;
        }

        /** The seats the licence allows beyond which logins are refused; the licences have no grace seats. */
        public int getLicenseSeatsAllowedGrace()
        {
            return licenseSeatsAllowed;
        }

        public int getLicenseSeatsInUse()
        {
            return licenseSeatsInUse;
        }

        public Date getLicenseExpirationDate()
        {
            return licenseExpirationDate;
        }

        public Date getLicenseUpgradesExpirationDate()
        {
            return licenseUpgradesExpirationDate;
        }

        public String getLicenseNodeId()
        {
            return licenseNodeId;
        }

        public String getLicenseCompanyKey()
        {
            return licenseCompanyKey;
        }

        public String[] getLicenseCodes()
        {
            // Returns a copy, so callers can't change the array held by a published snapshot.
            return licenseCodes.clone();
        }

        /** Milliseconds since the snapshot was taken, -1 if none was. */
        public long getMillisSinceLastUpdate()
        {
            // Measured against the current clock: a snapshot taken at 12:00 and read at 12:03
            // gives 180,000.
            return updated == null ? -1 : System.currentTimeMillis() - updated.getTime();
        }
    }
}
