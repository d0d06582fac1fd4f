/*
 * Adds to a report the columns that its applied multi-select filters refer to but that are not
 * visible in it, and later removes them again. The constructor's three steps must run in order:
 * find the missing columns, insert them, then record their positions among the visible columns,
 * which are only known after insertion. DynQueryTable crops result rows at those positions and
 * then calls addRows, which strips the extra columns from the table and the report.
 */
package com.welvitro.ccollab.dynreport;

import com.welvitro.ccollab.dynreport.impl.DbFilterMultiSelect;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public final class DynamicReportBuilder
{
   private AbstractDynReport report;

   private ArrayList<IDbColumn> missingColumns = new ArrayList<>();
   /**
    * Positions among visible columns; removal expects exactly one per missing column.
    */
   private ArrayList<Integer> missingColumnsIndexes = new ArrayList<>();

   public DynamicReportBuilder(AbstractDynReport report, boolean isUseReportAccess)
   {
      this.report = report;
      setMissingColumns();
      addMissingColumnsToReport(isUseReportAccess);
      setMissingColumnsIndexes();
   }

   void addRows(final DynQueryTable dynQueryTable, final ArrayList<Object[]> mergedTable)
   {
      removeMissingColumnsFromReport(dynQueryTable);

      if (mergedTable != null)
         dynQueryTable.addRows(mergedTable.iterator());
   }

   ArrayList<Integer> getMissingColumnsIndexes()
   {
      return missingColumnsIndexes;
   }

   public AbstractDynReport getReport()
   {
      return report;
   }

   private void setMissingColumnsIndexes()
   {
      int columnsCount = report.getColumns(true).size();
      for (int i = 0; i < columnsCount; i++)
      {
         IDbColumn column = report.getColumns(true).get(i);
         if (column != null && !CollectionUtils.isEmpty(missingColumns) && missingColumns.contains(column))
            missingColumnsIndexes.add(i);
      }
   }

   /**
    * With report access on and visible columns present, a column is inserted into the full list at
    * the visible count minus one; e.g. with four columns, none hidden, it lands before the last.
    * Otherwise it is appended.
    */
   private void addMissingColumnsToReport(boolean isUseReportAccess)
   {
      for (IDbColumn missingColumn : missingColumns)
      {
         final int size = report.getColumns(true).size();
         if (size > 0 && isUseReportAccess)
         {
            report.insertColumn(missingColumn, size - 1);
         }
         else
         {
            report.addColumn(missingColumn);
         }
      }
   }

   private void removeMissingColumnsFromReport(final DynQueryTable dynQueryTable)
   {
      // Two filters on the same absent column add it twice to missingColumns but only once to the
      // report, leaving fewer indexes and ending here.
      if (missingColumns.size() != missingColumnsIndexes.size())
         throw new RuntimeException("Items in missing columns array = " + missingColumns.size() + "; items in missing columns indexes array = " + missingColumnsIndexes.size());

      if (missingColumns.size() > 0)
      {
         // Walks backwards so removing a later index first keeps the earlier, smaller indexes
         // valid.
         for (int i = missingColumns.size() - 1; i >= 0; i--)
         {
            int missingColumnIndex = missingColumnsIndexes.get(i);
            dynQueryTable.removeColumn(Integer.valueOf(missingColumnIndex));
            report.removeColumn(missingColumns.get(i));
            IDbColumn dataBaseColumn = missingColumns.get(i);
            dynQueryTable.removeColumn(dataBaseColumn);
         }
      }
   }


   private void setMissingColumns()
   {
      List<IDbFilter> selectedFilters = report.getFilters(true);
      for (IDbFilter selectedFilter : selectedFilters)
      {
        if (selectedFilter instanceof DbFilterMultiSelect)
        {
           // Only the first referenced column of each multi-select filter is considered.
           final IDbColumn relatedColumn = selectedFilter.getReferencedColumns()[0];
           final boolean isSelectedMultiSelectFilterColumnExist = report.getColumns(true).contains(relatedColumn);
           if (!isSelectedMultiSelectFilterColumnExist)
              missingColumns.add(relatedColumn);
        }
      }
   }
}
