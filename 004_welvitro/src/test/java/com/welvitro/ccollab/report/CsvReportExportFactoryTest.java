package com.welvitro.ccollab.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.junit.jupiter.api.Test;

class CsvReportExportFactoryTest
{
    /** A proxy of the interface that answers the named methods from the map and records every setter call in it. */
    @SuppressWarnings( "unchecked" )
    private static <T> T proxy( Class<T> type, Map<String, Object> values )
    {
        return (T) Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, ( proxy, method, args ) -> {
            if ( method.getName().startsWith( "set" ) )
                return values.put( args.length == 1 ? method.getName() : (String) args[ 0 ], args[ args.length - 1 ] );
            return values.containsKey( method.getName() ) ? values.get( method.getName() ) : values.get( args[ 0 ] );
        } );
    }

    /** The CSV export writes the table's rows, header first, a line each, and quotes the fields that need it. */
    @Test
    void exportWritesTheTableRowsAsCsv() throws Exception
    {
        final IReportEngine birt = BirtEngine.getBirtEngine( proxy( ServletContext.class, new HashMap<String, Object>() ) );
        final String document = Files.createTempDirectory( "report" ).resolve( "csvexport.rptdocument" ).toString();
        try ( InputStream design = CsvReportExportFactoryTest.class.getResourceAsStream( "csvexport.rptdesign" ) )
        {
            final IRunTask run = birt.createRunTask( birt.openReportDesign( design ) );
            run.run( document );
            run.close();
        }

        final ByteArrayOutputStream csv = new ByteArrayOutputStream();
        final Map<String, Object> response = new HashMap<String, Object>();
        response.put( "getOutputStream", new ServletOutputStream()
        {
            public void write( int b )
            {
                csv.write( b );
            }

            public boolean isReady()
            {
                return true;
            }

            public void setWriteListener( WriteListener listener )
            {
            }
        } );
        final IReportDocument report = birt.openReportDocument( document );
        final IRenderTask render = birt.createRenderTask( report );
        new CsvReportExportFactory().export( proxy( HttpServletResponse.class, response ), render );
        render.close();
        report.close();

        assertEquals( "Login,Full Name\r\ncarol,\"Doe, Carol\"\r\nbob,\"Bob \"\"Bobby\"\" Doe\"\r\n", csv.toString( StandardCharsets.UTF_8 ) );
        assertEquals( "text/csv", response.get( "setContentType" ) );
        assertEquals( "attachment; filename=Report.csv", response.get( "Content-Disposition" ) );
    }
}
