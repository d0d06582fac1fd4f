/*
 * The workbook is built in memory and written only when end opens the output. Each outermost
 * startRow appends a sheet row after the existing ones, and each depth-one endCell appends its
 * text as the next string cell.
 */
package org.eclipse.birt.report.engine.emitter.xlsx;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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
 * Stand-in (stubs/birt-csv) for the XLSX emitter of the report engine: the engine's own one is built for Apache POI
 * 3.x and fails with the POI 5 of the war, and no registry serves one built for POI 5. The plugin.xml beside the CSV
 * stand-in registers it for the output format "xlsx" with a higher override priority than the engine's. It writes an
 * XLSX workbook (Apache POI) of one sheet: the rows of the report's tables and grids, one sheet row each, the text of
 * each cell a cell, as the CSV stand-in writes them as lines.
 */
public class XlsxReportEmitter extends ContentEmitterAdapter
{
    private IEmitterServices services;

    private XSSFWorkbook workbook;

    private XSSFSheet sheet;

    /** How deep the emitter is in rows: only the outermost rows make sheet rows. */
    private int rowDepth;

    /** The outermost row being written, or null outside of rows. */
    private Row row;

    /** The text of the outermost cell being written, or null outside of cells. */
    private StringBuilder field;

    @Override
    public String getOutputFormat()
    {
        return "xlsx";
    }

    @Override
    public void initialize( IEmitterServices services ) throws BirtException
    {
        this.services = services;
    }

    @Override
    public void start( IReportContent report ) throws BirtException
    {
        workbook = new XSSFWorkbook();
        sheet = workbook.createSheet( "Report" );
    }

    @Override
    public void end( IReportContent report ) throws BirtException
    {
        final OutputStream output = EmitterUtil.getOuputStream( services, "report.xlsx" );
        try
        {
            workbook.write( output );
            workbook.close();
            output.flush();
            // a stream that the emitter opened for the output file is closed; the caller's stream stays open
            if( services.getRenderOption().getOutputStream() == null )
                output.close();
        }
        catch( IOException e )
        {
            throw new EngineException( "The XLSX output could not be written: " + e.getMessage(), e );
        }
    }

    @Override
    public void startRow( IRowContent content ) throws BirtException
    {
        if( rowDepth++ == 0 )
            row = sheet.createRow( sheet.getPhysicalNumberOfRows() );
    }

    @Override
    public void endRow( IRowContent content ) throws BirtException
    {
        if( --rowDepth == 0 )
            row = null;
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
            row.createCell( Math.max( row.getLastCellNum(), 0 ) ).setCellValue( field.toString() );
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
}
