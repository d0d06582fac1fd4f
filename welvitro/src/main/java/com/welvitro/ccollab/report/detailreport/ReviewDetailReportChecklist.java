/*
 * Builds the checklist section of a review detail report, with one table per checklist of the
 * review, either as HTML or as BIRT report content. initialize must be called first; it stores the
 * user used for date display and the report design used by printToBirt. getMainTable turns a
 * checklist's items into a DataTable through createTable. Both output paths do nothing when
 * isEnable finds checklists unsupported or no items.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewChecklistItem;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnUser;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.WelvitroUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

public class ReviewDetailReportChecklist extends ReviewDetailReportSection {
    private static final Log LOG = LogFactory.getLog(ReviewDetailReportChecklist.class);

    private final String TITLE_COLUMN_NAME = "Title";
    private final String STATUS_COLUMN_NAME = "Status";
    private final String USER_COLUMN_NAME = "User";
    private final String DATE_COLUMN_NAME = "Date";

    /**
     * Format for the HTML table title; %s takes the checklist title.
     */
    private final String MAIN_TABLE_TITLE = "Checklist '%s'";
    private User currentUser;

    /**
     * Set by each createTable call. getMainTable styles the user column of the table it just built
     * through this field, so createTable must run before that styling.
     */
    protected DataColumnUser userColumn;
    protected IReportRunnable reportRunnable;

    public void initialize(Engine engine, Review review, ReviewSummary summary, User currentUser, IReportRunnable reportRunnable, boolean isPrintable) {
        super.initialize(engine, review, summary, isPrintable);
        this.currentUser = currentUser;
        this.reportRunnable = reportRunnable;
    }

    /**
     * Always adds Title, Status, User and Date in that order, then one column per custom field of
     * the given item; getMainTable adds row values in the same order. With a null item no custom
     * columns are added, and the table gets fill and wrapping styles instead.
     */
    protected DataTable createTable(ReviewChecklistItem item) {
        DataTable table = new DataTable();

        DataColumn titleColumn = new DataColumn(TITLE_COLUMN_NAME);
        table.addColumn(titleColumn);

        DataColumn statusColumn = new DataColumn(STATUS_COLUMN_NAME);
        table.addColumn(statusColumn);

        userColumn = new DataColumnUser(USER_COLUMN_NAME);
        table.addColumn(userColumn);

        DataColumnDateTime dateTimeColumn = new DataColumnDateTime(DATE_COLUMN_NAME, currentUser);
        table.addColumn(dateTimeColumn);

        List<MetaDataDescription> ccFields = null;
        if (item != null) {
            ccFields = item.getChecklistItemCustomFields().getFields();
        } else {
            table.setCssClass("FillContainer");
            titleColumn.setWrap(true);
            titleColumn.setCssClass("wrappableText");
            statusColumn.setCssStyle("width:6em;");
            dateTimeColumn.setCssStyle("width:15em;");
        }

        if (!WelvitroUtils.isEmpty(ccFields)) {
            for (MetaDataDescription ccField : ccFields) {
                table.addColumn(new DataColumn(ccField.getTitle()));
            }
        }

        return table;
    }

    /**
     * The section is shown only when the product supports checklists and getChecklistItems(null)
     * returns at least one item.
     */
    protected boolean isEnable() {
        if (!Product.getFeatures().supportsChecklists()) {
            return false;
        }
        List<ReviewChecklistItem> items = review.getChecklistItems(null);

        if (items == null || items.size() == 0) {
            return false;
        }

        return true;
    }

    protected DataTable getMainTable(Integer checklistId) {
        List<ReviewChecklistItem> items = review.getChecklistItems(checklistId);

        // Custom columns come from the first item only, while each row then adds one value per
        // field of its own item.
        DataTable maintable = createTable(items.get(0));
        int numColumns = maintable.getColumns().size();

        // Width tracking starts at the header's length and grows with the display name of each
        // checked item's actor. After the loop the result becomes the user column's CSS style.
        setUserColumnMaxWidth(USER_COLUMN_NAME.length());
        for (ReviewChecklistItem item : items) {
            List<Object> row = new ArrayList<Object>(numColumns);

            User actor = null;
            Date dateModified = null;

            // Unchecked items leave the user and date cells null.
            if (item.isChecked()) {
                actor = item.getActor();
                dateModified = item.getDateModified();
                setUserColumnMaxWidth(actor.getDisplayName());
            }

            row.add(item.getTitle());
            row.add(item.isCheckedDisplay());
            row.add(actor);
            row.add(dateModified);
            MetaDataObject metaData = item.getChecklistItemCustomFields();

            if (metaData.getFields() != null) {
                // One value per custom field, in field order, to line up with the columns
                // createTable added.
                for (MetaDataDescription ccField : metaData.getFields()) {
                    String key = ccField.getTitle();
                    String value = metaData.getDisplayString(key, "", "\r\n");
                    row.add(value);
                }
            }

            maintable.addRow(row.toArray());
        }

        userColumn.setCssStyle(getUserColumnMaxWidthCssStyle());

        return maintable;
    }

    // print to HTML
    @Override
    public void print(HtmlWriter htmlWriter) throws IOException {
        if (!isEnable()) {
            return;
        }
        // Each checklist gets its own table, titled through MAIN_TABLE_TITLE with the checklist's
        // title.
        for (Checklist reviewChecklist : review.getChecklists()) {
            DataTable mainTable = getMainTable(reviewChecklist.getId());
            mainTable.setTitle(String.format(MAIN_TABLE_TITLE, reviewChecklist.getTitle()));
            mainTable.print(htmlWriter, engine, CollabReusable.getDefaultTextDecorator(), Integer.MAX_VALUE, true, "tableWrapper");
        }
    }

    // print to BIRT
    @Override
    public void printToBirt(Map<String, Object> parameters) throws IOException, SemanticException {
        if (!isEnable()) {
            return;
        }

        // For each checklist, checklistsPresent is set, the table is stored in parameters, and
        // label and table handles are built into the report design.
        for (Checklist reviewChecklist : review.getChecklists()) {
            parameters.put("checklistsPresent", "true");

            DataTable table = getMainTable(reviewChecklist.getId());

            // Names are keyed by checklist id, so each checklist has its own data. For example, id
            // 12 gives "checklistDataTable12" and dataset "CheckListDS12". The dataset is created
            // before the table is put into parameters.
            String datatableparameter = "checklistDataTable" + reviewChecklist.getId();
            String datasetname = "CheckListDS" + reviewChecklist.getId();

            createDataSet(datatableparameter, datasetname, reportRunnable);

            parameters.put(datatableparameter, table);

            try {
                // The table is printed in countTablesForPrint(table) pieces, each starting at the
                // column offset for its iteration. The first piece passes no default columns, and
                // each later piece passes index 0, the Title column.
                for (int iteration = 0; iteration < countTablesForPrint(table); iteration++) {
                    int[] columnsDefault;
                    if (iteration == 0)
                        columnsDefault = new int[]{};
                    else
                        columnsDefault = new int[]{0};

                    // A " (n)" suffix, numbered from 1, is added only when there are more than 4
                    // pieces. For example, with 5 pieces the third is labelled "Checklist: <title>
                    // (3)".
                    String iterationStr = ((countTablesForPrint(table) <= 4) ? "" : " (" + (iteration + 1) + ")");
                    TableHandle tableHandle = buildReportDynamicTable(engine, reportRunnable, table, datasetname,
                            countColumnOffsetForPrint(iteration), 4, columnsDefault);
                    // The label name joins id and iteration, so id 12 at iteration 0 gives
                    // "Checklist120". The label, then the table, are added to the first cell of
                    // the second row of a grid taken from the design handle.
                    LabelHandle lableHandle = createLabel("Checklist: " + reviewChecklist.getTitle() + iterationStr, "Checklist" + reviewChecklist.getId() + iteration, reportRunnable);

                    ((RowHandle) ((GridHandle) reportRunnable.getDesignHandle().getSlot(6).getContents().get(3)).getRows().get(1))
                            .getCells().get(0).slotsIterator().next().add(lableHandle);
                    ((RowHandle) ((GridHandle) reportRunnable.getDesignHandle().getSlot(6).getContents().get(3)).getRows().get(1))
                            .getCells().get(0).slotsIterator().next().add(tableHandle);
                }
            } catch (SemanticException e) {
                // A SemanticException ends the remaining pieces of this checklist only. It is
                // logged and the loop moves on to the next checklist.
                LOG.error("Can't build table for checklist", e);
            }
        }
    }
}
