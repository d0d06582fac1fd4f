/*
 * Maps each grouping choice to the SELECT expression for a field. GROUP_BY passes the field
 * through unchanged, while COUNT, MIN and MAX wrap it in the SQL aggregate of the same name, e.g.
 * MAX(r.col).
 */
package com.welvitro.ccollab.dynreport;

/**
 * Grouping function to be used in a report: grouping or aggregating functions.
 */
public enum ReportGroupingFunction
{
   GROUP_BY
   {
      @Override
      protected String getSqlSelectClause(String filed)
      {
         return filed;
      }
   },
   COUNT
   {
      @Override
      protected String getSqlSelectClause(String filed)
      {
         return "COUNT(" + filed + ")";
      }
   },
   MIN
   {
      @Override
      protected String getSqlSelectClause(String filed)
      {
         return "MIN(" + filed + ")";
      }
   },
   MAX
   {
      @Override
      protected String getSqlSelectClause(String filed)
      {
         return "MAX(" + filed + ")";
      }
   };

   /**
    * Each constant supplies its own body, and the argument is inserted verbatim, so it must
    * already be valid SQL.
    */
   protected abstract String getSqlSelectClause(String filed);
}
