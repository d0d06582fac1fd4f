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
import com.welvitro.streams.NullStreamVisitor;
import com.welvitro.streams.TypedInputStreamUtils;

class ReportQueriesTest
{
    private static Engine engine( Connection connection ) throws Exception
    {
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        engine.setSaveImmediateMode( true );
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

        final IQueryResultStream rows = procedures.queryReportUserlist( "%", "%CARL%" );
        assertEquals( "bob", rows.read()[ 0 ] );
        assertNull( rows.read() );
        rows.close();
        final IQueryResultStream all = procedures.queryReportUserlist( null, null );
        assertEquals( "admin", all.read()[ 0 ] );
        all.close();

        final ReportTemplate userList = engine.reportTemplatesGetAll().get( 3 );
        assertEquals( ReportTemplate.Category.USERS, userList.getCategory() );
        assertEquals( "UserLogin", userList.getReportFilters().get( 0 ).getParameterName() );
        assertEquals( userList.getTitle(), engine.loadEngineObjectById( ReportTemplate.class, userList.getId() ).getTitle() );
    }

    /** The usage charts read the snapshots of the period, the oldest first. */
    @Test
    void applicationStateLogIsReadForThePeriod() throws Exception
    {
        final Connection connection = DatabaseTimer.wrap( DatabaseSupport.newEmbeddedDatabase() );
        final Engine engine = engine( connection );
        try ( PreparedStatement insert = connection.prepareStatement( "INSERT INTO applicationstatelog (applicationstatelog_snapshotdate, "
            + "applicationstatelog_numusersloggedin, applicationstatelog_numusersactivepastmonth) VALUES (?, ?, ?)" ) )
        {
            for ( int day : new int[] { 3, 1, 2 } )
            {
                insert.setTimestamp( 1, new Timestamp( day * 86400000L ), DatabaseEngineImplementation.utcCalendar() );
                insert.setInt( 2, day );
                insert.setInt( 3, 10 * day );
                insert.executeUpdate();
            }
        }
        final List<Integer> seen = new ArrayList<Integer>();
        TypedInputStreamUtils.visitAndCloseAlways( engine.getImplData().getStoredProcedures().queryReportApplicationStateLog( new Date( 86400000L * 2 ), null ),
            new NullStreamVisitor<ICollaboratorStoredProcedures.ApplicationStateLogEntry>()
            {
                @Override
                public boolean accept( ICollaboratorStoredProcedures.ApplicationStateLogEntry entry )
                {
                    seen.add( entry.getNumUsersActivePastMonth() );
                    return true;
                }
            } );
        assertEquals( List.of( 20, 30 ), seen );
    }
}
