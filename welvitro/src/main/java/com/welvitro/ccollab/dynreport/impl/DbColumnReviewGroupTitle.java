/*
 * Column that reads a group's title field through its table alias, with a configurable header that
 * defaults to {Group}.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

/**
 * Column with the title of a group.
 */
public class DbColumnReviewGroupTitle extends AbstractDbColumn
{
   private String columnTitle;
   
   public DbColumnReviewGroupTitle(String token, String group, IDbTable dbTable)
   {
      this(token, group, dbTable, "{Group}");
   }

   public DbColumnReviewGroupTitle(String token, String group, IDbTable dbTable, String nameColumnTitle)
   {
      super(token, group, dbTable);
      this.columnTitle = nameColumnTitle;
   }

   public IDataColumn getDataColumn()
   {
      return new DataColumn(this.columnTitle);
   }

   public String getFieldSql(IDatabaseDialect dbmsDialect)
   {
      // The field name is the dialect's normalized name for groupdescription plus _title, e.g.
      // alias g with the normalized name groupdescription gives g.groupdescription_title.
      return getTable().getAlias() + '.' + dbmsDialect.getNormalizedTableNameForFields("groupdescription") + "_title";
   }
   
}
