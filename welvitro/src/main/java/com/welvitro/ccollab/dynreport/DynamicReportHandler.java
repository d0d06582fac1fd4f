/*
 * Feeds rows into a BIRT scripted data set: beforeOpen takes the row list and column list from the
 * report parameters "rows" and "columns", and fetch then hands out one row per call until the rows
 * run out.
 */
package com.welvitro.ccollab.dynreport;

import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.IUpdatableDataSetRow;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.eventadapter.ScriptedDataSetEventAdapter;
import org.eclipse.birt.report.engine.api.script.instance.IDataSetInstance;

/**
 * Utility class to add data to a dynamic report using special script-based
 * event handler.
 */
public class DynamicReportHandler extends ScriptedDataSetEventAdapter
{

   private List<Object[]> resultRows;
   private Iterator<Object[]> rowIterator;
   private List<IDbColumn> columns;

   @Override
   public void beforeOpen(final IDataSetInstance dataSet, final IReportContext reportContext)
   throws ScriptException
   {
      super.beforeOpen(dataSet, reportContext);

      resultRows = (List<Object[]>) reportContext.getParameterValue("rows");
      columns = (List<IDbColumn>) reportContext.getParameterValue("columns");
      // Without rows the iterator stays null and fetch returns false at once.
      if (resultRows != null)
      {
         rowIterator = resultRows.iterator();
      }
   }

   @Override
   public boolean fetch(final IDataSetInstance datSet, final IUpdatableDataSetRow row) throws ScriptException
   {
      if (rowIterator == null || columns == null)
      {
         return false;
      }
      // fetch row from list of results
      if (!rowIterator.hasNext())
      {
         return false;
      }
      Object[] rowValues = rowIterator.next();

      // Value i is stored under the token of column i after conversion by its data column, so
      // columns needs at least as many entries as each row, in the same order.
      for (int valueIndex = 0; valueIndex < rowValues.length; valueIndex++)
      {
         Object data = rowValues[valueIndex];
         row.setColumnValue(columns.get(valueIndex).getToken(),
            columns.get(valueIndex).getDataColumn().getContent(data));
      }

      return true;
   }

   @Override
   public void close(final IDataSetInstance dataSet) throws ScriptException
   {
      super.close(dataSet);
   }

}
