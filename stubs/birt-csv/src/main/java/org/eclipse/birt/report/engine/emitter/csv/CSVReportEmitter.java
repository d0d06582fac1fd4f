/*
 * The engine calls initialize, then start (which opens the writer), then nested row, cell and text
 * events, then end. rowDepth makes only depth-one cells fill fields, and each outermost endRow
 * writes one line.
 */
package org.eclipse.birt.report.engine.emitter.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.content.ICellContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.content.IRowContent;
import org.eclipse.birt.report.engine.content.ITextContent;
import org.eclipse.birt.report.engine.emitter.ContentEmitterAdapter;
import org.eclipse.birt.report.engine.emitter.EmitterUtil;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;

/**
 * Stand-in (stubs/birt-csv) for the CSV emitter of the report engine, which no registry serves. The
 * engine finds it for the output format "csv" through the plugin.xml beside it (the engine's POJO
 * runtime reads the plugin.xml of every class path root whose META-INF/MANIFEST.MF names a bundle).
 * It writes the rows of the report's tables and grids in UTF-8, one line each (CRLF, as RFC 4180 has
 * it), the text of each cell a field, fields separated by commas and quoted when they hold a comma,
 * a quote or a line break. Text outside the tables (e.g. the title) is left out; the rows of a table
 * inside a cell count as that cell's text.
 */
public class CSVReportEmitter extends ContentEmitterAdapter
{
    private static final String LINE_END = "\r\n";

    private IEmitterServices services;

    private OutputStream output;

    private Writer writer;

    /** How deep the emitter is in rows: only the outermost rows make lines. */
    private int rowDepth;

    /** The fields of the outermost row being written, or null outside of rows. */
    private List<String> fields;

    /** The text of the outermost cell being written, or null outside of cells. */
    private StringBuilder field;

    @Override
    public String getOutputFormat()
    {
        return "csv";
    }

    @Override
    public void initialize( IEmitterServices services ) throws BirtException
    {
        this.services = services;
    }

    @Override
    public void start( IReportContent report ) throws BirtException
    {
        output = EmitterUtil.getOuputStream( services, "report.csv" );
        writer = new OutputStreamWriter( output, StandardCharsets.UTF_8 );
    }

    @Override
    public void end( IReportContent report ) throws BirtException
    {
        try
        {
            writer.flush();
            // a stream that the emitter opened for the output file is closed; the caller's stream stays open
            if( services.getRenderOption().getOutputStream() == null )
                output.close();
        }
        catch( IOException e )
        {
            throw new EngineException( "The CSV output could not be written: " + e.getMessage(), e );
        }
    }

    @Override
    public void startRow( IRowContent row ) throws BirtException
    {
        if( rowDepth++ == 0 )
            fields = new ArrayList<String>();
    }

    @Override
    public void endRow( IRowContent row ) throws BirtException
    {
        if( --rowDepth > 0 )
            return;
        final StringBuilder line = new StringBuilder();
        for( int i = 0; i < fields.size(); i++ )
        {
            if( i > 0 )
                line.append( ',' );
            line.append( quote( fields.get( i ) ) );
        }
        fields = null;
        try
        {
            writer.write( line.append( LINE_END ).toString() );
        }
        catch( IOException e )
        {
            throw new EngineException( "The CSV output could not be written: " + e.getMessage(), e );
        }
    }

    @Override
    public void startCell( ICellContent cell ) throws BirtException
    {
        if( rowDepth == 1 )
            field = new StringBuilder();
    }

    @Override
    public void endCell( ICellContent cell ) throws BirtException
    {
        if( rowDepth == 1 )
        {
            fields.add( field.toString() );
            field = null;
        }
    }

    /** The text of labels, data and text items: a cell's items are separated by a space. */
    @Override
    public void startText( ITextContent text ) throws BirtException
    {
        if( field == null || text.getText() == null || text.getText().isEmpty() )
            return;
        if( field.length() > 0 )
            field.append( ' ' );
        field.append( text.getText() );
    }

    /** The field as CSV has it: in quotes, its quotes doubled, when it holds a comma, quote or line break. */
    private static String quote( String text )
    {
        if( text.indexOf( ',' ) < 0 && text.indexOf( '"' ) < 0 && text.indexOf( '\n' ) < 0 && text.indexOf( '\r' ) < 0 )
            return text;
        return '"' + text.replace( "\"", "\"\"" ) + '"';
    }
}
