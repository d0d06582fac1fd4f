/*
 * Writes table rows as CSV. Each value passes through its column's getContent and goes to a
 * CsvWriter wrapped around the given Writer, one cell per column, followed by an end-of-line.
 * Columns must be added before writing, because writeRow matches the i-th value to the i-th column
 * by position. If a header is wanted, call writeHeader before the first row, and close the
 * CsvWriter through close when done.
 */
package com.welvitro.html.table;

import com.welvitro.io.CsvWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * DataTable whose rows are written out as CSV through the given Writer.
 *
 */

public class CsvDataTable {

    CsvWriter writer;

    /**
     * Column order here is the cell order of every header and row, and the same column may be
     * added more than once.
     */
    List<IDataColumn> columns = new ArrayList<IDataColumn>();

    /**
     * Creates an empty data table
     */
    public CsvDataTable(Writer writer) {
        this.writer = new CsvWriter(writer);
    }

    /**
     * Adds a column to the data table
     *
     * @param column IDataColumn to be added to the table
     */
    public void addColumn(IDataColumn column) {
        columns.add(column);
    }

    /**
     * Adds multiple columns to the data table
     *
     * @param newColumns a list of columns to be added to the table
     */
    public void addColumns(IDataColumn... newColumns) {
        addColumns(Arrays.asList(newColumns));
    }

    public void addColumns(List<? extends IDataColumn> newColumns) {
        columns.addAll(newColumns);
    }

    /**
     * Adds a row of data to the table.  <code>row</code> must have the same number of elements as there are columns in the table.
     * The element at row[i] must be of datatype IDataColumn.getDataType.
     *
     * @param row a variable number of items, one for each column
     * @throws IOException
     */
    public void writeRow(Object... row) throws IOException {
        // A length mismatch fails before any cell is written, so a bad row leaves no partial line;
        // with no columns, an empty row writes just an end-of-line.
        if (row.length != columns.size())
            throw new RuntimeException("Items in row = " + row.length + "; num columns = " + columns.size());

        int colNum = 0;
        for (Object item : row) {
            // Example: with columns [A, B], the row ("x", 5) writes A.getContent("x") and then
            // B.getContent(5).
            IDataColumn column = columns.get(colNum++);
            writer.writeCell(column.getContent(item));
        }
        writer.writeEndOfLine();
    }

    public void writeRows(Iterator<Object[]> iter) throws IOException {
        // Each Object[] is passed as the whole varargs array, so every array needs one element per
        // column; a mismatch stops the loop midway, and the rows before it stay written.
        while (iter.hasNext())
            writeRow(iter.next());
    }

    public void writeHeader() throws IOException {
        ArrayList<String> colNames = new ArrayList<String>();
        for (IDataColumn column : columns)
            colNames.add(column.getTitle());
        for (String name : colNames)
            writer.writeCell(name);
        writer.writeEndOfLine();
    }

    public void close() throws IOException {
        writer.close();
    }
}
