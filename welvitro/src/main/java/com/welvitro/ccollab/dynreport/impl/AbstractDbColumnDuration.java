/*
 * Duration column displayed through an age-style data column. postProcess scales second counts
 * from SQL to milliseconds, e.g. 90 becomes 90000L, and turns SQL null into 0.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.html.table.DataColumnAge;
import com.welvitro.html.table.IDataColumn;

public abstract class AbstractDbColumnDuration extends AbstractDbColumn
{
   private final String title;

   public AbstractDbColumnDuration(String token, String title, String group, IDbTable dbTable)
   {
      super(token, group, dbTable);
      this.title = title;
   }

   @Override
   public IDataColumn getDataColumn()
   {
      return new DataColumnAge(this.title);
   }

   /* 
    * Normalize column value:
    * - Numeric values are in seconds; convert to milliseconds.
    * - No data (SQL null) becomes 0.
    */
   @Override
   public Object postProcess(Object data)
   {
      if(data instanceof Number)
      {
         return ((Number)data).longValue() * 1000L;
      }
      else if(data == null)
      {
         // Boxed as Integer 0; any non-null, non-numeric value falls through and is returned
         // unchanged.
         return 0;
      }

      return data;
   }
}
