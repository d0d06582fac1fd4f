/*
 * Renders two of the report designs as HTML over an engine built directly on an embedded database.
 * It checks that each report shows the rows its data source finds for the given parameters. The
 * BIRT report engine is kept in a servlet context proxy that holds attributes and nothing else.
 * The data rows are not read by the design itself: ReportDataSourceFactory produces them and they
 * are handed to the task as the resultSet parameter.
 */
package com.welvitro.ccollab.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.StrictLinesCounter;

class ListReportTest
{
    /** A servlet context that holds attributes, as the report engine is kept in it. */
    private static ServletContext servletContext()
    {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        // Only getAttribute and setAttribute are answered. Any other call throws
        // UnsupportedOperationException, so the test fails if BirtEngine needs more of the
        // context.
        return (ServletContext) Proxy.newProxyInstance( ListReportTest.class.getClassLoader(), new Class<?>[] { ServletContext.class }, ( proxy, method, args ) -> {
            if ( method.getName().equals( "getAttribute" ) )
                return attributes.get( args[ 0 ] );
            if ( method.getName().equals( "setAttribute" ) )
                return attributes.put( (String) args[ 0 ], args[ 1 ] );
            throw new UnsupportedOperationException( method.getName() );
        } );
    }

    /** The user list report shows the users its data source finds for the login filter, under the report's title. */
    @Test
    void userListReportShowsTheQuerysUsers() throws Exception
    {
        // The database type must be initialized from this connection before getDatabaseType can
        // give the engine implementation.
        final Connection connection = DatabaseTimer.wrap( DatabaseSupport.newEmbeddedDatabase() );
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        // upgradeDataStore runs before any users are made, and saves go through at once.
        engine.setSaveImmediateMode( true );
        engine.upgradeDataStore( false );
        for ( String login : new String[] { "carol", "bob" } )
        {
            final User user = engine.userCreate( login );
            // The real names CAROL Doe and BOB Doe are what the page must show, so they cannot be
            // mistaken for the logins.
            user.setRealName( login.toUpperCase() + " Doe" );
            user.save();
        }

        final ServletContext context = servletContext();
        final IReportEngine birt = BirtEngine.getBirtEngine( context );
        // A second call with the same context returns the same engine. It is kept as a context
        // attribute.
        assertSame( birt, BirtEngine.getBirtEngine( context ) );
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put( "ReportTitle", "User List" );
        // As a LIKE pattern, %o% matches logins containing an o: carol and bob match, and a login
        // such as admin does not.
        parameters.put( "UserLogin", "%o%" );
        String page = render( birt, engine, "userlist.rptdesign", parameters );
        assertTrue( page.contains( "User List" ), page );
        assertTrue( page.contains( "CAROL Doe" ) && page.contains( "BOB Doe" ), page );
        assertFalse( page.contains( "admin" ), page );

        final User bob = engine.userByLogin( "bob" );
        // A review for bob with changelist r7 gives the changelist report one row.
        engine.reviewCreate( bob, "Parser" ).addChangelist( engine.changelistCreate( "r7", engine.scmNone(), null, new Date(), "bob", "", null ), bob, true, true, true, true );
        // The wide date range keeps the review, created now, inside the filter.
        parameters.put( "StartDate", "2000-01-01" );
        parameters.put( "EndDate", "2100-01-01" );
        page = render( birt, engine, "reviewsbychangelist.rptdesign", parameters );
        // The page must name the review's phase, Planning, not just hold an id for it.
        assertTrue( page.contains( "Parser" ) && page.contains( "Planning" ), "the review's phase by name: " + page );
    }

    /** The report design run on the rows its data source finds for the parameters, as HTML. */
    private static String render( IReportEngine birt, Engine engine, String designName, Map<String, Object> parameters ) throws Exception
    {
        final IRunAndRenderTask task;
        // The design is read from the class path under com/welvitro/report/, and its stream is
        // closed once the task exists.
        try ( InputStream design = ListReportTest.class.getClassLoader().getResourceAsStream( "com/welvitro/report/" + designName ) )
        {
            task = birt.createRunAndRenderTask( birt.openReportDesign( design ) );
        }
        // The rows come from ReportDataSourceFactory for this design and parameters, run as the
        // system user. The shared map is changed in place, so each render replaces the previous
        // resultSet.
        parameters.put( "resultSet", ReportDataSourceFactory.getResultStream( engine, designName, parameters, engine.userGetSystem() ) );
        task.setParameterValues( parameters );
        final ByteArrayOutputStream html = new ByteArrayOutputStream();
        final HTMLRenderOption options = new HTMLRenderOption();
        // The HTML goes into a byte stream that is decoded as UTF-8 after the run.
        options.setOutputFormat( "html" );
        options.setOutputStream( html );
        task.setRenderOption( options );
        task.run();
        task.close();
        return html.toString( StandardCharsets.UTF_8 );
    }
}
