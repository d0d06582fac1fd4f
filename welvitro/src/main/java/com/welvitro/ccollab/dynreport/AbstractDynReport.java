package com.welvitro.ccollab.dynreport;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.ccollab.dynreport.impl.MetaDataDynReportInfo;
import com.welvitro.collections.PartialOrdering;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.WelvitroUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds one SQL query from an ordered list of columns, applied filters and orderings. Column
 * position matters, because row values are post-processed by their index among the visible columns.
 */
public abstract class AbstractDynReport
{
   private static final Log LOG = LogFactory.getLog(AbstractDynReport.class);
   /**
    * numberColumnOfType returns this when no column matches, so callers must check for it before
    * indexing a row.
    */
   public static final int INVALID_COLUMN_NUMBER = -1;
   /**
    * Visible columns of this group force a GROUP BY, and filters of this group go to HAVING
    * instead of WHERE.
    */
   private static final String GRP_FILES = "Files";

	public final void addColumn(IDbColumn column)
	{
      // Duplicates by equals are ignored, so each column appears at most once.
      if (!columns.contains(column))
      {
         columns.add(column);
      }
	}

   public final void insertColumn(IDbColumn column, int index)
   {
      // The index is into the full column list, invisible columns included. It must be in 0..size
      // or List.add throws; a duplicate is ignored.
      if (!columns.contains(column))
      {
         columns.add(index, column);
      }
   }

	public final void removeColumn(IDbColumn column)
	{
		columns.remove(column);
	}

	/**
	 * With onlyActive, only visible columns in report order are returned; otherwise a read-only
	 * view of all columns.
	 */
	public final List<IDbColumn> getColumns(boolean onlyActive)
	{
		if (onlyActive)
      {
         return getActiveColumns(); 
      }
		return Collections.unmodifiableList(columns);
	}

   private List<IDbColumn> getActiveColumns()
   {
      // An empty list is returned as is; otherwise a new list is built, so changing it leaves the
      // report unchanged.
      if (WelvitroUtils.isEmpty(columns))
      {
         return columns;
      }
      List<IDbColumn> activeColumns = new ArrayList<IDbColumn>();
      for (IDbColumn column : columns)
      {
         if (column.isVisible())
         {
            activeColumns.add(column);
         }
      }      
      return activeColumns;
   }

	public final void addFilter(IDbFilter filter)
	{
		filters.add(filter);
	}

	/**
	 * With onlyApplicable, only filters whose isFilterSpecified is true are returned, in insertion
	 * order, in a new list.
	 */
	public final List<IDbFilter> getFilters(boolean onlyApplicable)
	{
		if (!onlyApplicable)
      {
         return Collections.unmodifiableList(filters); 
      }
		ArrayList<IDbFilter> result = new ArrayList<IDbFilter>(filters.size());
		for (IDbFilter filter : filters)
		{
			if (filter.isFilterSpecified())
				result.add(filter);
		}
		return result;
	}
	
	/**
	 * Only the columns the engine offers are looked at; filters are not consulted.
	 */
	public final Set<IDbTable> getAllPossibleTables(Engine engine)
	{
		return getUniqueTables(getAllColumns(engine), null);
	}

	/**
	 * Orderings are not deduplicated, and call order is ORDER BY precedence. The column must be
	 * one of the report's columns, since its SQL is looked up among them.
	 */
	public final void addOrdering(IDbColumn column, boolean ascending)
	{
		ColumnOrdering order = new ColumnOrdering();
		order.column = column;
		order.ascending = ascending;
		orderings.add(order);
	}
	
	/**
	 * Needs a database-backed engine. Each row read from the result is post-processed by the
	 * report's columns.
	 */
	public final IQueryResultStream getData(Engine engine, int maxNumRows)
   {
      if (engine == null)
         throw new IllegalArgumentException("null engine");
      if (engine.getImplData() == null)
         throw new IllegalStateException("getting dynamic report data is only available against database back-ends");
      IQueryResultStream resultIter = executeQuery(engine.getImplData().getStoredProcedures(), getSql(engine), maxNumRows);
      return new RowDataIterator(resultIter);
   }

   /**
    * The engine must have impl data; unlike getData, that is not checked here.
    */
   public final String getSql(Engine engine)
   {
      return getSql(engine.getImplData().getStoredProcedures().getDatabaseDialect(), engine);
   }

   /**
	 * Renders a report as SQL.
	 * 
	 * @param dialect
	 * @param engine
	 * @return
	 */
	private final String getSql(IDatabaseDialect dialect, Engine engine)
	{
		final String NL = SystemUtils.LINE_SEPARATOR;
		StringBuilder sql = new StringBuilder(columns.size() * 200);
		List<IDbFilter> appliedFilters = getFilters(true);
		// Holds the select expression of every column, hidden ones too, because GROUP BY and ORDER
		// BY reuse the expression rather than the AS alias.
		Map<IDbColumn, String> columnSql = new HashMap<IDbColumn, String>(columns.size() * 2);
		// 1) add the stuff that goes after the SELECT keyword: the names of the columns
		sql.append("SELECT").append(NL);
		int counter = 0;
		String selectSql;
		for (IDbColumn column : columns)
		{
         // On Oracle, big string columns are wrapped in TO_CHAR so the value can be selected,
         // grouped and sorted as text.
         if (column instanceof MetaDataDynReportInfo.MetaDataColumnStringBig && dialect.getType() == DatabaseDialectType.ORACLE) //CLOB column
         {
            selectSql = " TO_CHAR(" + column.getFieldSql(dialect) + ") ";
         }
         else
         {
            selectSql = column.getFieldSql(dialect);
         }
         columnSql.put(column, selectSql);
         // Hidden columns are recorded in columnSql but left out of the select list.
         if (!column.isVisible())
            continue;
         sql.append('\t').append((counter++ > 0 ? ',' : ' ')).append(selectSql)
				   .append(" AS ").append(dialect.getEscapedDatabaseObjectName(dialect.getNormalizedTableName(column.getToken())))
				   .append(NL);
		}
		// A constant keeps the SELECT valid when no column is visible.
		if (counter == 0)
		{	// the user has chosen no columns!?
			sql.append("\t'No columns selected.'").append(NL);
		}

		// 2) FROM list of tables, left outer joins, etc.
		sql.append("FROM").append(NL).append('\t').append(dialect.getNormalizedTableName(getBaseTable())).append(' ').append(getBaseAlias()).append(NL);
		// Only tables of report columns and applied filters are joined. A set is used because
		// several of them may share a table.
		Set<IDbTable> uniqueTables = getUniqueTables(columns, appliedFilters);
		// Joins are written in the order PartialOrdering gives, not the unspecified HashSet order.
		List<IDbTable> tableList = PartialOrdering.getNodeOrdering(uniqueTables);
		for (IDbTable table : tableList)
			sql.append( table.getFullTableJoin(dialect) );
		
		// 3) WHERE list of filters (Files filters go to HAVING)
		if (appliedFilters != null && appliedFilters.stream().anyMatch(filter -> !GRP_FILES.equals(filter.getGroup())))
		{
			// WHERE is written only if at least one non-Files filter applies. Each such filter
			// becomes a parenthesised term joined by AND.
			sql.append("WHERE").append(NL);
			counter = 0;
			for (IDbFilter filter : appliedFilters)
			{
            if (GRP_FILES.equals(filter.getGroup()))
               continue;
				sql.append('\t').append((counter++ > 0 ? "AND " : "    ")) // note indentation on 2nd and beyond separated by AND
					       .append('(').append(filter.getSql(dialect, engine)).append(')').append(NL);
			}
		}

      // A visible Files column is aggregated, so the other visible columns must be grouped.
      boolean needGrouping = columns.stream().filter(IDbColumn::isVisible).anyMatch(column -> GRP_FILES.equals(column.getGroup()));
      // Files filters test aggregated values, so they need HAVING and therefore a GROUP BY.
      boolean needHaving = appliedFilters.stream().anyMatch(filter ->  GRP_FILES.equals(filter.getGroup()));

      //4) GROUP BY for Files
      if (needGrouping || needHaving)
      {
         counter = 0;
         for (IDbColumn column: columns)
         {
            if (!column.isVisible())
               continue;
            if (GRP_FILES.equals(column.getGroup()))
               continue;
            // Groups by the same expressions used in SELECT, e.g. " GROUP BY r.id, u1.fullName".
            sql.append((counter++ > 0 ? ", " : " GROUP BY ")).append(columnSql.get(column));
         }

         //ORDER BY column need to be in GROUP BY
         if (counter > 0)
         {
            // Hidden ordering columns are not in the select list, so they are appended to GROUP
            // BY. Visible ones are already there, and Files ones are aggregated.
            for (ColumnOrdering ordering: orderings)
            {
               if (ordering.column.isVisible() || GRP_FILES.equals(ordering.column.getGroup()))
                  continue;
               sql.append(", ");
               sql.append(columnSql.get(ordering.column));
            }
         }

         // If every visible column is a Files column, nothing was written and no GROUP BY appears.
         if (counter > 0)
            sql.append(NL);
      }

      //5) HAVING grouping for Files
      if (needHaving)
      {
         counter = 0;
         // Each Files filter becomes one HAVING term, joined by AND.
         for (IDbFilter filter : appliedFilters)
         {
            if (!GRP_FILES.equals(filter.getGroup()))
               continue;
            sql.append((counter++ > 0 ? " AND " : " HAVING "))
               .append('(').append(filter.getSql(dialect, engine)).append(')').append(NL);
         }
      }

		// 6) add sorting (ORDER BY clause) using the requested column ordering
		sql.append("ORDER BY").append(NL);
		// With no orderings, sort on the base id descending. E.g. alias r and table review give
		// "r.review_id DESC", if normalization leaves the name unchanged.
		if (orderings.size() == 0)
		{	// default to ordering by the root table ID
			sql.append('\t').append(getBaseAlias()).append('.').append(getBaseTableIdField(dialect)).append(" DESC").append(NL);
		}
		else
		{
			counter = 0;
			for (ColumnOrdering ordering : orderings)
			{
            sql.append('\t').append((counter++ > 0 ? ',' : ' ')).append(columnSql.get(ordering.column))
						 .append((ordering.ascending ? " ASC" : " DESC")).append(NL);
			}
		}
		return sql.toString();
	}
	
	private IQueryResultStream executeQuery(ICollaboratorStoredProcedures storedProcs, String query, int maxNumRows)
   {
      return storedProcs.queryDynamicReport(maxNumRows, query);
   }
	
	// column-related abstract methods
	/**
	 * Get the name of the database table that should form the "root" of any query
	 * to generate this dynamic report.
	 * @return name of database table
	 */
	protected abstract String getBaseTable();
	protected abstract String getBaseAlias();
	protected abstract List<IDbColumn> getAllColumns(Engine engine);

	/**
	 * The id field is the normalized base table name plus "_id".
	 */
	private String getBaseTableIdField(IDatabaseDialect dialect)
	{
      return dialect.getNormalizedTableNameForFields(getBaseTable()) + "_id";
	}
	
	// static utilities that handle generic DB management of dynamic reports
	private static Set<IDbTable> getUniqueTables(Iterable<IDbColumn> columns, Iterable<IDbFilter> filters)
	{
		// A set, since columns and filters may reference the same tables.
		Set<IDbTable> tables = new HashSet<IDbTable>(30);
		// Either argument may be null and is then skipped.
		if (columns != null)
		{
			for (IDbColumn column : columns)
			{
				for (IDbTable table : column.getTables())
				{
					tables.add(table);
				}
			}
		}
		if (filters != null)
		{
			for (IDbFilter filter : filters)
			{
				for (IDbColumn column : filter.getReferencedColumns())
				{
					for (IDbTable table : column.getTables())
					{
						tables.add(table);
					}
				}
			}
		}
		return tables;
	}

	public static final Log log = LogFactory.getLog(AbstractDynReport.class);
	
	private final List<IDbColumn> columns = new ArrayList<IDbColumn>();
	private final List<IDbFilter> filters = new ArrayList<IDbFilter>();
	private final List<ColumnOrdering> orderings = new ArrayList<ColumnOrdering>();
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// helper classes
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	private final class RowDataIterator implements IQueryResultStream
	{
		private final IQueryResultStream resultSetIter;
		public RowDataIterator(IQueryResultStream resultSetIter)
		{
			this.resultSetIter = resultSetIter;
		}
		@Override
		public void close()
		{
			resultSetIter.close();
		}
		@Override
		public String[] getColumnNames()
		{
			return resultSetIter.getColumnNames();
		}
		@Override
		public Object[] read()
		{
			// Value c goes through postProcess of the c-th visible column, as hidden columns are
			// not selected; the constant of a report without visible columns is left as it is. A
			// null row marks the end and is passed on unchanged.
			Object[] row = resultSetIter.read();
			if (row != null)
			{
				List<IDbColumn> activeColumns = getActiveColumns();
				int c = activeColumns.size();
				while (c-- > 0)
				{
					row[c] = activeColumns.get(c).postProcess(row[c]);
				}
			}
			return row;
		}
	}
	
	/**
	 * Column and direction for one ORDER BY term; ascending false gives DESC.
	 */
	private static final class ColumnOrdering
	{
		public IDbColumn column;
		public boolean ascending;
	}

   /**
    * Checks all columns, visible or not.
    */
   public boolean hasColumnOfType(final Class<? extends AbstractDbColumn> columnClass)
   {
      for (IDbColumn column : columns)
         if (columnClass.isInstance(column))
            return true;
      return false;
   }

   /**
    * Returns the index of the first match in the full column list, hidden columns counted, or
    * INVALID_COLUMN_NUMBER.
    */
   public int numberColumnOfType(final Class<? extends AbstractDbColumn> columnClass)
   {
      for (int i = 0; i < columns.size(); i++)
         if (columnClass.isInstance(columns.get(i)))
                  return i;
      return INVALID_COLUMN_NUMBER;
   }
}
