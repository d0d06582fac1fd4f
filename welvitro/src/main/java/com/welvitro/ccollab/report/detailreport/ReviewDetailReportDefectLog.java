/*
 * Builds the review's defect log as a table with one row per defect, then prints it as HTML or
 * attaches it to an existing grid in a BIRT report design. initialize must run first. It stores
 * the report runnable and the current user, and it takes the defect log section, which supplies
 * the CSS class, title, column titles and the text shown for review-wide values.
 * generateDefectLogTable serves both output paths. Each of its rows holds the defect id, creator,
 * file, recorded and mapped location, user-defined field values, state and message text.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSetFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportSectionManager;
import com.welvitro.ccollab.report.detailreport.reviewdetail.defectlogsection.DefectLogSection;
import com.welvitro.ccollab.report.detailreport.reviewdetail.defectlogsection.DefectLogTable;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumnDefectId;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.DataColumnUser;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.MetaDataTableGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

public class ReviewDetailReportDefectLog
    extends ReviewDetailReportSection
{
	private static final Log LOG = LogFactory.getLog(ReviewDetailReportDefectLog.class);
    
	private IReportRunnable reportRunnable;
	private DefectLogSection defectLogSection;
	private User currentUser;

    /**
     * currentUser is needed later for the text colour of the defect text, so print and printToBirt
     * depend on this method having run.
     */
    public void initialize(Engine engine, Review review, ReviewSummary summary, User currentUser, IReportRunnable reportRunnable, boolean isPrintable)
    {
        super.initialize(engine, review, summary, isPrintable);
        this.reportRunnable = reportRunnable;
        this.currentUser = currentUser;

        ReviewDetailReportSectionManager reviewDetailReportSectionManager = getReviewDetailReportSectionManager();
        defectLogSection = reviewDetailReportSectionManager.getDefectLogSection();
    }

    @Override
    public void print(HtmlWriter htmlWriter) throws IOException
    {
        DataTable table = generateDefectLogTable();
        table.setPrintable(isPrintable);
        table.print(htmlWriter, engine, CollabReusable.getDefaultTextDecorator());
    }

    @Override
    public void printToBirt(Map<String, Object> parameters) throws IOException
    {
        DataTable table = generateDefectLogTable();


        try
        {
            // The table is bound to data set "DefectLogDS" and placed in row 1, cell 0 of the grid
            // at content index 6 of design slot 6, so the design must already contain that grid.
            TableHandle tableHandle = buildReportDynamicTable(engine, reportRunnable, table, "DefectLogDS");

            (((RowHandle) (((GridHandle) reportRunnable.getDesignHandle().getSlot(6).getContents().get(6)).getRows().get(1)))
                                   .getCells().get(0)).slotsIterator().next().add(tableHandle);

            // The parameter is put only after the table is attached. On SemanticException neither
            // happens, and the error is logged.
            parameters.put("defectLogDataTable",table);
        }
        catch(SemanticException e)
        {
            LOG.error("Cannot build table for defects", e);
        }
    }

    private DataTable generateDefectLogTable() throws IOException
    {
        DataTable table = new DataTable();
        final DefectLogTable defectLogTable = defectLogSection.getDefectLogTable();
        table.setCssClass(defectLogTable.getCssClassName());
        // The generator adds one column per user-defined field default, between Location and
        // State. Later it produces the matching cell values for each defect.
        MetaDataTableGenerator tableGen = new MetaDataTableGenerator(table);
        table.addColumn(new DataColumnDefectId(defectLogTable.getIdTitle()));
        table.addColumn(new DataColumnUser(defectLogTable.getCreatorTitle()));
        table.addColumn(new DataColumnPath(defectLogTable.getFileTitle()));
        table.addColumn(new DataColumnFormatted(defectLogTable.getOriginTitle()));
        table.addColumn(new DataColumnFormatted(defectLogTable.getLocationTitle()));
        tableGen.addMetaDataColumns(Defect.getUserDefinedFieldDefaults(review));
        table.addColumn(new DataColumnFormatted(defectLogTable.getDefectStateTitle()));
        table.addColumn(new DataColumnFormatted(defectLogTable.getTextTitle()));
        // One list is reused for every defect. It is cleared at the start of each pass and copied
        // by toArray when the row is added, so rows never share cells. Its initial capacity is the
        // column count.
        ArrayList<Object> row = new ArrayList<Object>(table.getColumns().size());

        String overallValue = defectLogTable.getOverallValue();
        ChatThreadSetFactory chatThreadSetFactory = new ChatThreadSetFactory(review);
        for (Defect defect : summary.getDefects())
        {
            row.clear();
            row.add(defect.getId());
            row.add(defect.getCreator());
            Version version = defect.getVersion();
            // A defect without a version is review-wide, so the file cell shows the overall value
            // instead of a path.
            row.add(version == null ? overallValue : version.getFilePath());
            ILocator locator = defect.getLocator();
            // The Origin column gets the locator as recorded on the defect.
            addLocator(row, locator, overallValue);
            // The Location column gets the locator mapped from the defect's version to the current
            // version of the same logical file. With no version, the recorded locator is reused,
            // so Origin and Location show the same value.
            ILocator mapLocator = locator;
            if (version != null)
            {
                LogicalFileHistory logicalFileHistory = review.getCanonicalLogicalFileHistory(version);
                mapLocator = chatThreadSetFactory.mapLocator(null, locator, logicalFileHistory.getLogicalVersion(version), logicalFileHistory.getCurrent());
            }
            addLocator(row, mapLocator, overallValue);
            prepareCustomFields(row, defect, tableGen);
            // A defect with no state gets an empty cell.
            row.add(defect.getState() == null ? "" : defect.getState().getName());
            // The message text is built with the current user's workspace text colour, taken from
            // the theme of the user stored by initialize.
            row.add(getUserMessageText(defect, currentUser.getWebUITheme().getWindowParts().getWorkspaceTextColor()));
            table.addRow(row.toArray());
        }

        table.setTitle(defectLogTable.getTitle());
        return table;
    }

    /**
     * Compares by identity with OverallLocator.INSTANCE, which yields the overall value. A null
     * locator yields an empty string, and any other locator uses its toString.
     */
    private void addLocator(List<Object> row, ILocator locator, String overallValue)
    {
        row.add(locator == OverallLocator.INSTANCE ? overallValue : (locator == null ? "" : locator.toString()));
    }

    /**
     * Collects the metadata values into a separate list first, then copies only the WrappedRow
     * cells into the row. Each copied cell's inner value has its tag brackets removed by
     * ExtendedSafeHtmlUtils and is wrapped in a div, keeping the original prefix and postfix HTML.
     * Cells of other types are not added.
     */
    private void prepareCustomFields(ArrayList<Object> row, Defect defect, MetaDataTableGenerator tableGen)
    {
        ArrayList<Object> rowInitial = new ArrayList<Object>();
        tableGen.addMetaDataValues(defect.getUserDefinedFields(), rowInitial, "", "");
        for(Object cell : rowInitial)
        {
            if(cell instanceof DataTable.WrappedRow)
            {
                DataTable.WrappedRow wrapper = (DataTable.WrappedRow)cell;
                row.add(new DataTable.WrappedRow("<div>" + ExtendedSafeHtmlUtils.removeTagBrackets(wrapper.getInner().toString()) + "</div>", wrapper.getPrefixHtml(), wrapper.getPostfixHtml()));
            }
        }
    }
}
