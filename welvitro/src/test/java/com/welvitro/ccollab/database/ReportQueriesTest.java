/*
 * Runs report queries against a fresh embedded database in each test. engine() turns the
 * connection into a working Engine with an upgraded schema, a built-in admin user and the report
 * templates. userListMatchesLoginAndName makes users and reads them back through the user-list
 * stored procedure and its template. peakUsageChartReadsTheApplicationStateLog writes rows
 * straight into applicationstatelog through the same connection, then reads them back through a
 * chart built by class name.
 */
package com.welvitro.ccollab.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReportTemplate;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.StrictLinesCounter;
import com.welvitro.ccollab.report.chart.AbstractDateBasedChart;
import com.welvitro.ccollab.report.chart.ChartPeakLoggedInByDay;
import com.welvitro.ccollab.report.chart.CollabChartUtils;

class ReportQueriesTest
{
    /**
     * Milliseconds in a day; the snapshot timestamps below are built from it.
     */
    private static final long DAY = 86400000L;

    private static Engine engine( Connection connection ) throws Exception
    {
        // The database type must be set from the connection before getDatabaseType can hand out
        // the engine implementation.
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        // Save-immediate mode makes save() write at once, so the stored procedures below see the
        // new users.
        engine.setSaveImmediateMode( true );
        // Brings the empty database up to the current schema, which the direct inserts into
        // applicationstatelog rely on.
        engine.upgradeDataStore( false );
        return engine;
    }

    /** The user list report filters by login and name, ignoring case. */
    @Test
    void userListMatchesLoginAndName() throws Exception
    {
        final Engine engine = engine( DatabaseTimer.wrap( DatabaseSupport.newEmbeddedDatabase() ) );
        for ( String[] login : new String[][] { { "carol", "Carol King" }, { "bob", "Bob Carlson" }, { "dave", "Dave Hart" } } )
        {
            final User user = engine.userCreate( login[ 0 ] );
            user.setRealName( login[ 1 ] );
            user.save();
        }
        final ICollaboratorStoredProcedures procedures = engine.getImplData().getStoredProcedures();

        // The login filter "%" takes every login. The name filter "%CARL%" matches "Bob Carlson"
        // despite the case, but not "Carol King", so bob is the only row.
        final IQueryResultStream rows = procedures.queryReportUserlist( "%", "%CARL%" );
        assertEquals( "bob", rows.read()[ 0 ] );
        assertNull( rows.read() );
        rows.close();
        final IQueryResultStream all = procedures.queryReportUserlist( null, null );
        // This test never creates admin, so the row comes from setting up the data store; with
        // null filters it is the first row.
        assertEquals( "admin", all.read()[ 0 ] );
        all.close();
        final IQueryResultStream unfiltered = procedures.queryReportUserlist( "%%", "%%" );
        assertEquals( "admin", unfiltered.read()[ 0 ], "a user without a name passes the empty name filter" );
        unfiltered.close();

        // The fourth template of reportTemplatesGetAll is expected to be the user list, and
        // loading it again by id must give the same title.
        final ReportTemplate userList = engine.reportTemplatesGetAll().get( 3 );
        assertEquals( ReportTemplate.Category.USERS, userList.getCategory() );
        assertEquals( "UserLogin", userList.getReportFilters().get( 0 ).getParameterName() );
        assertEquals( userList.getTitle(), engine.loadEngineObjectById( ReportTemplate.class, userList.getId() ).getTitle() );
    }

    /** The peak usage chart, made by its class name, shows each day's highest count from its start date on. */
    @Test
    void peakUsageChartReadsTheApplicationStateLog() throws Exception
    {
        final Connection connection = DatabaseTimer.wrap( DatabaseSupport.newEmbeddedDatabase() );
        final Engine engine = engine( connection );
        try ( PreparedStatement insert = connection.prepareStatement( "INSERT INTO applicationstatelog (applicationstatelog_snapshotdate, "
            + "applicationstatelog_numusersloggedin, applicationstatelog_numusersactivepastmonth) VALUES (?, ?, ?)" ) )
        {
            // Each pair is {day, hour}, and the hour also serves as the logged-in count; the rows
            // are inserted out of date order.
            for ( long[] snapshot : new long[][] { { 3, 7 }, { 1, 9 }, { 2, 4 }, { 3, 5 } } )
            {
                // Timestamps are written in UTC, so {3, 7} becomes day 3 at 07:00 UTC with a count
                // of 7.
                insert.setTimestamp( 1, new Timestamp( DAY * snapshot[ 0 ] + 3600000L * snapshot[ 1 ] ), DatabaseEngineImplementation.utcCalendar() );
                insert.setLong( 2, snapshot[ 1 ] );
                insert.setInt( 3, 0 );
                insert.executeUpdate();
            }
        }
        // A class that is not a chart yields null instead of a chart.
        assertNull( CollabChartUtils.getChartFromClass( String.class.getName() ) );
        final AbstractDateBasedChart chart = (AbstractDateBasedChart) CollabChartUtils.getChartFromClass( ChartPeakLoggedInByDay.class.getName() );
        chart.setEngine( engine );
        // Starting at day 2 leaves out day 1's row (9). Day 2 has one row (4), and day 3 keeps the
        // higher of 7 and 5, which gives [4, 7] in date order.
        chart.setStartDate( new Date( DAY * 2 ) );
        final XYDataset data = chart.getJFreeChart().getXYPlot().getDataset();
        final List<Integer> peaks = new ArrayList<Integer>();
        // Series 0 holds one item per day, and its y value is that day's peak.
        for ( int i = 0; i < data.getItemCount( 0 ); i++ )
            peaks.add( data.getY( 0, i ).intValue() );
        assertEquals( List.of( 4, 7 ), peaks );
    }
}
