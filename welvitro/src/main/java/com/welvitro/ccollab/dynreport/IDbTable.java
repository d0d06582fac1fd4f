package com.welvitro.ccollab.dynreport;

import com.welvitro.collections.PartialOrdering;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;

import org.apache.commons.lang.SystemUtils;

public interface IDbTable extends PartialOrdering.IPartiallyOrdered<IDbTable>
{
   /** Syntactical identifier for this database table, used to qualify its fields. */
   public String getAlias();

   /** Set of tables that must be included in the FROM clause if this table
       is included. */
   Collection<IDbTable> getDependants();

   /** @return true if this is a subquery table */
   public boolean isSubquery();

   /** @return SQL text to include in the FROM clause for this table 
               (excluding the alias), or null if this table needs no join */
   public String getTableSql(IDatabaseDialect dialect);
   
   /** @return SQL text of the join condition for this table */
   public String getTableJoinSql(IDatabaseDialect dialect);

   /** Complete LEFT JOIN SQL fragment for this table given the specified dbms dialect,
       or an empty string if the table has no SQL. */
   default String getFullTableJoin(IDatabaseDialect dialect)
   {
      // A null from getTableSql means this table needs no join, so the result is an empty string
      // and callers can append it without checking.
      final String tableSql = getTableSql(dialect);
      if (tableSql == null)
         return "";
      // Builds, for example, "LEFT JOIN tbl t ON (cond)" followed by the platform line separator.
      // The capacity of 9 is only a starting size; the builder grows as needed.
      return new StringBuilder(9).append("LEFT JOIN ").append(tableSql).append(' ').append(getAlias()).append(" ON (")
         .append(getTableJoinSql(dialect)).append(')').append(SystemUtils.LINE_SEPARATOR).toString();
   }
}
