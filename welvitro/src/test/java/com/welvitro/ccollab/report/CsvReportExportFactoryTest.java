/*
 * Exports the same two-user BIRT report through the CSV and XLSX export factories and checks the
 * bytes and the response headers. export() runs the design into a report document file, then opens
 * that file for a render task. The servlet response is a dynamic proxy whose calls are read from
 * and written to a map: the map gives the output stream, and setters leave their values in it for
 * the assertions. Both tests expect the rows in the same order, header first, then carol, then
 * bob.
 */
package com.welvitro.ccollab.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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
        // Setters with one argument are stored under the method name, e.g. setContentType. Setters
        // with two arguments, such as setHeader(name, value), are stored under their first
        // argument with the last argument as value. Any other call returns the map entry for its
        // method name, or else the entry keyed by its first argument. A call with no arguments
        // must therefore already have an entry in the map.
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
        final Map<String, Object> response = new HashMap<String, Object>();
        final byte[] csv = export( new CsvReportExportFactory(), response );

        // Lines end in CRLF. A field containing a comma is quoted, and a quote inside a quoted
        // field is doubled: Bob "Bobby" Doe becomes "Bob ""Bobby"" Doe".
        assertEquals( "Login,Full Name\r\ncarol,\"Doe, Carol\"\r\nbob,\"Bob \"\"Bobby\"\" Doe\"\r\n", new String( csv, StandardCharsets.UTF_8 ) );
        assertEquals( "text/csv", response.get( "setContentType" ) );
        // Content-Disposition arrives through the two-argument setter, so it is keyed by the
        // header name.
        assertEquals( "attachment; filename=Report.csv", response.get( "Content-Disposition" ) );
    }

    /** The XLSX export writes a workbook that holds the rows of the CSV export, a sheet row each. */
    @Test
    void exportWritesTheTableRowsAsWorkbook() throws Exception
    {
        final Map<String, Object> response = new HashMap<String, Object>();
        try ( XSSFWorkbook workbook = new XSSFWorkbook( new ByteArrayInputStream( export( new XlsReportExportFactory(), response ) ) ) )
        {
            final List<String> rows = new ArrayList<String>();
            for ( Row row : workbook.getSheetAt( 0 ) )
                rows.add( row.getCell( 0 ).getStringCellValue() + "|" + row.getCell( 1 ).getStringCellValue() );
            assertEquals( List.of( "Login|Full Name", "carol|Doe, Carol", "bob|Bob \"Bobby\" Doe" ), rows );
        }
        assertEquals( "attachment; filename=Report.xlsx", response.get( "Content-Disposition" ) );
    }

    /** The test report (a table of two users) exported by the factory; the response's calls are recorded in the map. */
    private static byte[] export( IReportExportFactory factory, Map<String, Object> response ) throws Exception
    {
        // The proxied context starts with an empty map, so any attribute it is asked for is null.
        final IReportEngine birt = BirtEngine.getBirtEngine( proxy( ServletContext.class, new HashMap<String, Object>() ) );
        // A fresh temporary directory keeps the run's document file apart from those of other
        // runs.
        final String document = Files.createTempDirectory( "report" ).resolve( "csvexport.rptdocument" ).toString();
        try ( InputStream design = CsvReportExportFactoryTest.class.getResourceAsStream( "csvexport.rptdesign" ) )
        {
            // The run task writes the report document that openReportDocument reads below. It must
            // finish and close first, and the design stream is closed only after the run.
            final IRunTask run = birt.createRunTask( birt.openReportDesign( design ) );
            run.run( document );
            run.close();
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The factory writes through response.getOutputStream, so this entry must be in the map
        // before export. Every byte goes into out.
        response.put( "getOutputStream", new ServletOutputStream()
        {
            public void write( int b )
            {
                out.write( b );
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
        factory.export( proxy( HttpServletResponse.class, response ), render );
        // The render task and the document are closed only after the factory has written
        // everything.
        render.close();
        report.close();
        return out.toByteArray();
    }
}
