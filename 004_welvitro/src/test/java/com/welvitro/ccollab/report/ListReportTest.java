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
        final Connection connection = DatabaseTimer.wrap( DatabaseSupport.newEmbeddedDatabase() );
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        engine.setSaveImmediateMode( true );
        engine.upgradeDataStore( false );
        for ( String login : new String[] { "carol", "bob" } )
        {
            final User user = engine.userCreate( login );
            user.setRealName( login.toUpperCase() + " Doe" );
            user.save();
        }

        final ServletContext context = servletContext();
        final IReportEngine birt = BirtEngine.getBirtEngine( context );
        assertSame( birt, BirtEngine.getBirtEngine( context ) );
        final IRunAndRenderTask task;
        try ( InputStream design = ListReportTest.class.getClassLoader().getResourceAsStream( "com/welvitro/report/userlist.rptdesign" ) )
        {
            task = birt.createRunAndRenderTask( birt.openReportDesign( design ) );
        }
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put( "ReportTitle", "User List" );
        parameters.put( "UserLogin", "%o%" );
        parameters.put( "resultSet", ReportDataSourceFactory.getResultStream( engine, "userlist.rptdesign", parameters, engine.userGetSystem() ) );
        task.setParameterValues( parameters );
        final ByteArrayOutputStream html = new ByteArrayOutputStream();
        final HTMLRenderOption options = new HTMLRenderOption();
        options.setOutputFormat( "html" );
        options.setOutputStream( html );
        task.setRenderOption( options );
        task.run();
        task.close();

        final String page = html.toString( StandardCharsets.UTF_8 );
        assertTrue( page.contains( "User List" ), page );
        assertTrue( page.contains( "CAROL Doe" ) && page.contains( "BOB Doe" ), page );
        assertFalse( page.contains( "admin" ), page );
    }
}
