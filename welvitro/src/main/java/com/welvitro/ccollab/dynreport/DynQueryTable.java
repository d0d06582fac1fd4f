/*
 * Runs a dynamic report and fills an HTML data table with its rows, one table column per
 * displayable report column. The constructor lets DynamicReportBuilder add the columns that
 * applied multi-select filters need. It then reads rows, rewrites values and fills in review
 * access names, skips rows the current user may not see, and cuts off the secret review id column.
 * Each row goes to MultiSelectFieldReportHelper, and the builder finally removes the added columns
 * and adds the cropped rows.
 */
package com.welvitro.ccollab.dynreport;

import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.dynreport.impl.IDbColumnInvisible;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnReviewIdSecret;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnReviewRestrictAccess;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;
import com.welvitro.ccollab.report.ReviewAccessUtils;
import com.welvitro.ccollab.report.customizable.MultiSelectFieldReportHelper;
import com.welvitro.ccollab.report.customizable.defect.ColumnValuesReplacer;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Dynamic query table class.
 */
public class DynQueryTable extends DataTable
{

   /**
    * Kept from the engine so getColumnTitle can put custom labels into column titles.
    */
   private final SystemGlobals systemGlobals;
   /**
    * Report columns that received a table column, in table order; visible columns marked
    * IDbColumnInvisible are left out.
    */
   private final List<IDbColumn> dbColumns;

   /**
    * Page orientation.
    */
   private final PageOrientation orientation;

   /**
    * Report font size.
    */
   private final int fontSize;

   public List<IDbColumn> getDbColumns()
   {
      return dbColumns;
   }

   public PageOrientation getOrientation()
   {
      return orientation;
   }

   public int getFontSize()
   {
      return fontSize;
   }

   /**
    * DynQueryTable ctor.
    * 
    * @param engine
    *           collaborator engine
    * @param report
    *           dynamic report report
    * @param maxRows
    *           maximum number of rows
    * @param permsProcessing
    *           is permissions processing enabled
    * @param curUser
    *           current user
    * @param orientation
    *           page orientation
    * @param fontSize
    *           report font size
    */
   public DynQueryTable(final Engine engine, final AbstractDynReport report, final int maxRows,
                        final boolean permsProcessing,
                        final User curUser,
                        PageOrientation orientation, final int fontSize)
   {
      super();
      IDatabaseDialect dialect = engine.getImplData().getStoredProcedures().getDatabaseDialect();
      // The builder changes the passed report in place (getReport returns the same object), and it
      // must run before the columns are read so the filter-required columns are among them.
      final DynamicReportBuilder dynamicReportBuilder = new DynamicReportBuilder(report, permsProcessing);
      AbstractDynReport editedDyrnaminReport = dynamicReportBuilder.getReport();
      systemGlobals = engine.getSystemGlobals();
      this.orientation = orientation;
      this.fontSize = fontSize;
      ColumnValuesReplacer columnValuesReplacer = new ColumnValuesReplacer();
      // Visible columns only, which matches the value order of each fetched row because hidden
      // columns are not selected.
      final List<IDbColumn> dbColumnsList = editedDyrnaminReport.getColumns(true);
      dbColumns = new ArrayList<IDbColumn>(dbColumnsList.size());
      columnValuesReplacer.initialize(dbColumnsList);
      for (IDbColumn column : dbColumnsList)
      {
         if (!(column instanceof IDbColumnInvisible))
         {
            addColumn(column.getDataColumn());
            dbColumns.add(column);
         }
      }
      // Checked over all report columns, hidden ones included.
      final boolean hasRestrictAccessColumn = report.hasColumnOfType(DbColumnReviewRestrictAccess.class) || report.hasColumnOfType(DefectDbColumnReviewIdSecret.class);
      // Position of the first match in the full column list, hidden columns counted, unlike the
      // visible-only positions used for row values.
      final int restrictAccessColumnNumber = getRestrictAccessColumnNumber(report);
      // Position among visible columns, so it indexes straight into a row.
      final int secretReviewIdColumnIndex = getSecretReviewIdColumnIndex(dbColumnsList);

      MultiSelectFieldReportHelper multiSelectFieldReportHelper = new MultiSelectFieldReportHelper(engine, editedDyrnaminReport, permsProcessing, hasRestrictAccessColumn);

      // With permissions processing the query is unlimited, because inaccessible rows are skipped
      // later; rowCount counts only kept rows, so the loop still stops at maxRows.
      int rowCount = 0;
      // Get dynamic report rows and start populating the HTML table
      try (IQueryResultStream iterator = editedDyrnaminReport.getData(engine, permsProcessing ? Integer.MAX_VALUE : maxRows))
      {
         Object[] row;
         while ((row = iterator.read()) != null && (rowCount < maxRows))
         {
            columnValuesReplacer.replaceValues(engine, dialect, row);

            // The access display name is written only when the review secret id column, not the
            // defect one, sits at the secret index.
            if (hasRestrictAccessColumn)
            {
               Integer reviewID = dialect.convertSqlToInteger(row[secretReviewIdColumnIndex]);
               Review review = engine.loadEngineObjectById(Review.class, reviewID);
               ReviewAccess moreRestrictedAccess = review.getReviewAccess();
               if (dbColumnsList.indexOf(ReviewDbColumnSingletons.REVIEW_ID_SECRET) == secretReviewIdColumnIndex)
                  row[restrictAccessColumnNumber] = moreRestrictedAccess.getDisplayName();
            }

            // Skipped rows are not counted, so up to maxRows accessible rows are collected.
            if (permsProcessing)
            {
               Integer reviewID = dialect.convertSqlToInteger(row[secretReviewIdColumnIndex]);
               if (!ReviewAccessUtils.canAccessReview(curUser, reviewID))
                  continue;
            }

            //remove hidden columns if necessary
            if (secretReviewIdColumnIndex != AbstractDynReport.INVALID_COLUMN_NUMBER)
            {
               // Keeps only the values before the secret column, e.g. with the secret id at index
               // 4, a six-value row becomes its first four.
               Object[] newRow = new Object[secretReviewIdColumnIndex];
               System.arraycopy(row, 0, newRow, 0, secretReviewIdColumnIndex);
               row = newRow;
            }

            multiSelectFieldReportHelper.addRow(row);
            rowCount++;
         }

         // Cropped at the missing-column indexes before the builder removes those columns from the
         // table and the report.
         ArrayList<Object[]> mergedTable = multiSelectFieldReportHelper.getMergedTable();

         ArrayList<Object[]> croppedMergeTable = multiSelectFieldReportHelper.getCroppedTable
            (mergedTable, dynamicReportBuilder.getMissingColumnsIndexes());
         dynamicReportBuilder.addRows(this, croppedMergeTable);
      }
   }

   private int getSecretReviewIdColumnIndex(List<IDbColumn> dbColumnsList)
   {
      // The review secret id wins over the defect one; INVALID_COLUMN_NUMBER when neither exists,
      // which also turns off row trimming.
      return dbColumnsList.contains(ReviewDbColumnSingletons.REVIEW_ID_SECRET) ? dbColumnsList.indexOf(ReviewDbColumnSingletons.REVIEW_ID_SECRET) :
         (dbColumnsList.contains(DefectDbColumnSingletons.DEFECT_REVIEW_ID_SECRET) ? dbColumnsList.indexOf(DefectDbColumnSingletons.DEFECT_REVIEW_ID_SECRET) : AbstractDynReport.INVALID_COLUMN_NUMBER);
   }

   private int getRestrictAccessColumnNumber(AbstractDynReport report)
   {
      return report.hasColumnOfType(DbColumnReviewRestrictAccess.class) ?
                   report.numberColumnOfType(DbColumnReviewRestrictAccess.class) :
                   (report.hasColumnOfType(DefectDbColumnReviewIdSecret.class) ?
                   report.numberColumnOfType(DefectDbColumnReviewIdSecret.class) : AbstractDynReport.INVALID_COLUMN_NUMBER);
   }
   
   @Override
   protected String getColumnTitle(final IDataColumn col)
   {
      return DataModelUtils.replaceCustomLabels(super.getColumnTitle(col), systemGlobals);
   }

   /**
    * Changes only the dbColumns list; returns false for a null column or one not in it.
    */
   public boolean removeColumn(IDbColumn column)
   {
      if (dbColumns == null || column == null)
      {
         return false;
      }
      if (!dbColumns.contains(column))
      {
         return false;
      }
      return dbColumns.remove(column);
   }

   /**
    * Supported page orientations.
    */
   public enum PageOrientation
   {
      LANDSCAPE, PORTRAIT
   }
}
