/*
 * Column showing a review's creation time. It reads the review_creationdate field under its
 * table's alias and displays it as a date-time in the reporting time zone, with the zone name
 * included.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.DateFormats;

public class DbColumnReviewCreationDate extends AbstractDbColumn
{

   public DbColumnReviewCreationDate(String token, String group, IDbTable dbTable)
   {
      super(token, group, dbTable);
   }
   
   public IDataColumn getDataColumn()
   {
      return new DataColumnDateTime("Review Creation Date", DynReportUtils.REPORTING_TIMEZONE,
         DateFormats.DATETIME_WITH_TZ_NAME);
   }

   public String getFieldSql(IDatabaseDialect dbmsDialect)
   {
      // For example, alias r gives r.review_creationdate; the dialect argument is not used.
      return getTable().getAlias() + ".review_creationdate";
   }

}
