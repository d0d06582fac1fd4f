/*
 * Holds the shared state and helpers of review detail report sections, which render either as HTML
 * through print or as a BIRT design through printToBirt. initialize stores the engine, review,
 * summary and printable flag that subclasses read, and creates a fresh section manager. For BIRT
 * output, createDataSet adds a scripted data set that reads a DataTable from a report parameter.
 * buildReportDynamicTable then looks that data set up by name and builds a bordered table with one
 * column binding, header label and detail data item per column title. countTablesForPrint and
 * countColumnOffsetForPrint split wide tables into a first slice of four columns and later slices
 * of three.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportSectionManager;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.ScriptDataSetHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.ColumnHint;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;

public abstract class ReviewDetailReportSection
{
    /**
     * Title prefix for padding columns, named stub0, stub1 and so on; any column whose title
     * starts with it gets an empty header label.
     */
    private static final String COLUMN_STUB_PREFIX = "stub";
    public static final String WRAPPABLE_TEXT_CSS_CLASS = "wrappableText";
    /**
     * The engine, review, summary and isPrintable fields stay null or false until initialize runs.
     */
    protected Engine engine;
    protected Review review;
    protected ReviewSummary summary;
    protected boolean isPrintable;
    /**
     * Longest user name seen, in characters; getUserColumnMaxWidthCssStyle turns it into ex units.
     */
    private int maxUserColumnLength;
    private ReviewDetailReportSectionManager reviewDetailReportSectionManager;


    public abstract void print(HtmlWriter out) throws IOException;

    public abstract void printToBirt(Map<String, Object> params) throws IOException, SemanticException;

    public void initialize(Engine engine, Review review, ReviewSummary summary, boolean isPrintable)
    {
        this.engine = engine;
        this.review = review;
        this.summary = summary;
        this.isPrintable = isPrintable;
        // Each call replaces any earlier manager with a new one bound to the given engine.
        reviewDetailReportSectionManager = new ReviewDetailReportSectionManager(engine);
    }

    ReviewDetailReportSectionManager getReviewDetailReportSectionManager()
    {
        return reviewDetailReportSectionManager;
    }

    /**
     * Widens the user column so that it fits the given user name.
     */
    protected void setUserColumnMaxWidth(String userName)
    {
        // Only grows the width, so after names of length 5, 12 and 8 it stays 12; a null name
        // throws NullPointerException.
        int userNameLength = userName.length();
        if (maxUserColumnLength <= userNameLength)
            maxUserColumnLength = userNameLength;
    }

    /**
     * Adds inline styles to headers and lists of the message HTML.
     */
    protected String getUserMessageText(VersionLocatableEngineObjectBase message, String headerColor)
    {
        // replaceAll matches only bare lowercase tags, so "<ul>" gets the disc style while "<ul
        // class=x>" or "<UL>" stay unchanged.
        return message.getHTMLText().replaceAll("<h1>", "<h1 style=\"color:" + headerColor + "\">")
                .replaceAll("<ol>", "<ol style=\"list-style-type: decimal;list-style-position: inside;\">")
                .replaceAll("<ul>", "<ul style=\"list-style-type: disc;list-style-position: inside;\">");
    }

    /**
     * Overwrites the width outright, so unlike the String overload it can also shrink it.
     */
    protected void setUserColumnMaxWidth(int value)
    {
        maxUserColumnLength = value;
    }

    protected int getUserColumnMaxWidth()
    {
        return maxUserColumnLength;
    }

    protected String getUserColumnMaxWidthCssStyle()
    {
        // A width of 12 gives "width:12ex;".
        return "width:" + getUserColumnMaxWidth() + "ex;";
    }

    public TableHandle buildReportDynamicTable(Engine engine, IReportRunnable report, DataTable data, String dataSetName)
            throws SemanticException
    {
        // Puts every column into one table, with no offset and no repeated columns.
        return buildReportDynamicTable(engine, report, data, dataSetName, 0, data.getColumns().size());
    }

    public TableHandle buildReportDynamicTable(Engine engine, IReportRunnable report, DataTable data,
            String dataSetName, int columnOffset, int columnNumber) throws SemanticException
    {
        // Same slice as requested but with no default columns repeated in front.
        return buildReportDynamicTable(engine, report, data, dataSetName, columnOffset, columnNumber, new int[0]);
    }

    public TableHandle buildReportDynamicTable(Engine engine, IReportRunnable report, DataTable dataTable,
            String dataSetName, int columnsOffset, int columnsNumber, int[] columnsDefault) throws SemanticException
    {
        SystemGlobals systemGlobals = engine.getSystemGlobals();
        List<IDataColumn> originalColumns = dataTable.getColumns();
        List<IDataColumn> columns = new ArrayList<>();
        // The columns at the columnsDefault indices come first and count against columnsNumber, so
        // one slice of each split table can repeat a key column.
        Arrays.stream(columnsDefault).forEach(i -> columns.add(originalColumns.get(i)));
        // With 10 columns, defaults {0}, offset 4 and number 4, the slice runs from 4 to min(10,
        // 7), giving columns 0, 4, 5, 6. The offset must not exceed the column count, and defaults
        // must not outnumber columnsNumber, or subList throws.
        columns.addAll(originalColumns.subList(columnsOffset,
                Math.min(originalColumns.size(), columnsOffset + columnsNumber - columnsDefault.length)));
                
        // Pads a short last slice: 9 columns, defaults {0}, offset 7, number 4 gives columns 0, 7,
        // 8, plus one padding column stub0.
        if (columns.size() < columnsNumber) {
            int numberOfColumnsToAdd = columnsNumber - columns.size();
            for (int i = 0; i < numberOfColumnsToAdd; i++)
                columns.add(new DataColumn(COLUMN_STUB_PREFIX + i));
        }

        ElementFactory designFactory = report.getDesignHandle().getElementFactory();

        // After padding the column list holds exactly columnsNumber entries, so the cell lookups
        // by index below stay within the rows this creates.
        TableHandle table = designFactory.newTableItem(dataSetName + "table", columnsNumber);
        table.setWidth("100%");

        table.setProperty("borderTopColor", "#000000");
        table.setProperty("borderTopStyle", "solid");
        table.setProperty("borderTopWidth", "1px");

        ModuleHandle designHandle = report.getDesignHandle().getModuleHandle();
        // The data set must already exist under this name, as createDataSet adds it; otherwise the
        // property lookup below has nothing to act on.
        DataSetHandle dataSet = designHandle.findDataSet(dataSetName);

        // One column hint per title, padding columns included, so every name the table binds to is
        // declared on the data set.
        PropertyHandle columnHintProp = dataSet.getPropertyHandle("columnHints");
        for (IDataColumn column : columns) {
            ColumnHint columnHint = StructureFactory.createColumnHint();
            columnHint.setProperty("columnName", column.getTitle());
            columnHintProp.addItem(columnHint);
        }

        // Each binding is named after the column title and reads the data set row field of the
        // same title, which the fetch script fills.
        PropertyHandle computedSet = table.getColumnBindings();
        ComputedColumn computedColumn = null;
        for (IDataColumn column : columns) {
            computedColumn = StructureFactory.createComputedColumn();
            computedColumn.setName(column.getTitle());
            computedColumn.setProperty("width", "1%");
            computedColumn.setExpression("dataSetRow[\"" + column.getTitle() + "\"]");
            computedSet.addItem(computedColumn);
        }

        RowHandle tableHeader = (RowHandle) table.getHeader().get(0);
        tableHeader.setProperty("borderBottomColor", "#000000");
        tableHeader.setProperty("borderBottomStyle", "solid");
        tableHeader.setProperty("borderBottomWidth", "1px");

        int index = 0;
        for (IDataColumn column : columns) {
            LabelHandle label = designFactory.newLabel(column.getTitle() + dataSetName);
            // Padding columns show a blank header; other titles pass through replaceCustomLabels
            // with the system globals.
            label.setText(column.getTitle().startsWith(COLUMN_STUB_PREFIX)
                            ? ""
                            : DataModelUtils.replaceCustomLabels(column.getTitle(), systemGlobals));

            label.setProperty("textAlign", column.getAlignHoriz().toString());
            label.setProperty("fontWeight", "bold");
            label.setProperty("paddingBottom", "3");
            label.setProperty("paddingTop", "3");
            label.setProperty("paddingLeft", "3");
            label.setProperty("paddingRight", "3");

            CellHandle cell = (CellHandle) tableHeader.getCells().get(index++);

            // index has already been incremented, so 1 means the first cell; only it gets a left
            // border, while every cell draws its right border, so neighbouring cells never draw
            // two borders.
            if (index == 1) {
                cell.setProperty("borderLeftColor", "#000000");
                cell.setProperty("borderLeftStyle", "solid");
                cell.setProperty("borderLeftWidth", "1px");
            }

            cell.setProperty("whiteSpace", "normal");

            cell.setProperty("borderRightColor", "#000000");
            cell.setProperty("borderRightStyle", "solid");
            cell.setProperty("borderRightWidth", "1px");

            cell.getContent().add(label);
        }

        RowHandle tableDetail = (RowHandle) table.getDetail().get(0);
        tableDetail.setProperty("borderBottomColor", "#000000");
        tableDetail.setProperty("borderBottomStyle", "solid");
        tableDetail.setProperty("borderBottomWidth", "1px");
        index = 0;
        for (IDataColumn column : columns) {
            CellHandle cell = (CellHandle) tableDetail.getCells().get(index++);

            if (index == 1) {
                cell.setProperty("borderLeftColor", "#000000");
                cell.setProperty("borderLeftStyle", "solid");
                cell.setProperty("borderLeftWidth", "1px");
            }

            cell.setProperty("borderRightColor", "#000000");
            cell.setProperty("borderRightStyle", "solid");
            cell.setProperty("borderRightWidth", "1px");

            // The data item shows the binding named by the column title; padding columns get no
            // value from the fetch script, so they stay empty.
            DataItemHandle data = designFactory.newDataItem("data_" + column.getTitle() + "_" + dataSetName);
            data.setProperty("whiteSpace", "normal");
            data.setResultSetColumn(column.getTitle());

            cell.getContent().add(data);

            cell.setProperty("textAlign", column.getAlignHoriz().toString());
            cell.setProperty("paddingBottom", "3");
            cell.setProperty("paddingTop", "3");
            cell.setProperty("paddingLeft", "3");
            cell.setProperty("paddingRight", "3");

            cell.setProperty("borderBottomColor", "#000000");
            cell.setProperty("borderBottomStyle", "solid");
            cell.setProperty("borderBottomWidth", "1px");

            cell.setProperty("borderTopColor", "#000000");
            cell.setProperty("borderTopStyle", "solid");
            cell.setProperty("borderTopWidth", "1px");
        }

        // Binding the data set last lets the computed column expressions resolve against its rows.
        table.setDataSet(dataSet);

        return table;
    }

    protected DataSetHandle createDataSet(String dataTableName, String dataSetName, IReportRunnable report)
            throws SemanticException
    {
        ElementFactory designFactory = report.getDesignHandle().getElementFactory();
        ModuleHandle designHandle = report.getDesignHandle().getModuleHandle();

        // Uses the data source named "ScriptedDS", so that source must exist in the report design.
        ScriptDataSetHandle ds = designFactory.newScriptDataSet(dataSetName);
        ds.setDataSource("ScriptedDS");
        // The open script takes the DataTable from the report parameter named dataTableName; a
        // missing parameter yields an empty iterator and so a table with no rows.
        ds.setOpen("dataTable = reportContext.getParameterValue(\"" + dataTableName
                + "\");\nrowsiter = dataTable == null ? Collections.emptyIterator() : dataTable.getRows().iterator();");
        // The fetch script turns each row array into fields: the cell at position i is formatted
        // by column i and stored under that column's title. It returns false once rows run out,
        // which ends the data set.
        ds.setFetch("if(rowsiter.hasNext()) {\n" + "\tobj = rowsiter.next();\n"
                + "\tfor (index = 0; index < obj.length; index++) {\n" + "\t\tdata = obj[index];\n"
                + "\t\tcolumn = dataTable.getColumns().get(index);\n" + "\t\trow[column.getTitle()] = column.getContent(data);\n"
                + "\t}\n" + "\treturn true;\n" + "} else {\n" + "\treturn false;\n" + "}");

        // Registering the data set in the design is what lets buildReportDynamicTable find it
        // later by the same name, so this must run first.
        designHandle.getDataSets().add(ds);

        return ds;
    }

    protected LabelHandle createLabel(String title, String labelName, IReportRunnable report) throws SemanticException
    {
        ElementFactory designFactory = report.getDesignHandle().getElementFactory();

        LabelHandle headLabel = designFactory.newLabel(labelName);
        headLabel.setProperty("fontWeight", "bold");
        headLabel.setProperty("paddingTop", "5");
        headLabel.setText(title);

        return headLabel;
    }

    /**
     * Calculate number of tables user need for print for this row
     * 
     * @param dataTable original DataTable
     * @return int amount of DataTables needed to print report DataTable
     */
    protected int countTablesForPrint(DataTable dataTable)
    {
        // The first table holds 4 columns and each further table 3, so 4 columns give 1 table and
        // 10 give 1 + ceil(6 / 3.0) = 3.
        return dataTable.getColumns().size() <= 4 ? 1 : 1 + (int) Math.ceil((dataTable.getColumns().size() - 4) / 3.0);
    }

    /**
     * Returns the column offset of the table printed at the given iteration.
     */
    protected int countColumnOffsetForPrint(int iteration)
    {
        // Gives 0, 4, 7, 10 and 13 for iterations 0 to 4. A negative iteration gives 0.
        int offset = 0;
        if (iteration == 1)
        {
            offset = 4;
        }
        if (iteration == 2)
        {
            offset = 7;
        }
        // 3 * iteration + 1 also yields 4 and 7 for iterations 1 and 2, so each slice after the
        // first starts three columns later, matching the three-column tables counted by
        // countTablesForPrint.
        if (iteration > 2)
        {
            offset = 3 * iteration + 1;
        }
        return offset;
    }
}
