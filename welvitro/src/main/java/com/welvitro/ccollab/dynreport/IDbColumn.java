package com.welvitro.ccollab.dynreport;

import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

import java.util.Collection;

/**
 * An IDbColumn represents a single field of data.
 * For example, if a query returns authorFullName and reviewAuthorFullName,
 * a different column will be associated with each table-field pair.
 */
public interface IDbColumn
{
	/**
	 * The exact field name you want for the content of the column.
	 * This is internal to query construction and never displayed to end-users.
	 * Note that this is _not_ the database or XML name of the field; it's the "keyword"
	 * used to identify the column.
	 * @return exact token we need for the column
	 */
	public String getToken();

   /**
    * Group name of column
    */
   public String getGroup();

	/**
	 * The list of tables that we may need in order to get access to the field.
	 * @return list of (all potential) tables for this field, in any order
	 */
	public Collection<? extends IDbTable> getTables();

	/**
	 * This is the SQL necessary to get content of the field within the context of an
	 * existing query with pre-existing table aliases.
	 * E.g. "u1.fullName".
	 * @param dialect	database dialect
	 * @return	full SQL necessary to get field content, e.g. "u1.fullName"
	 */
	public String getFieldSql(IDatabaseDialect dialect);
	
	/**
	 * Get a specification for how the column should be displayed, at least in
	 * HTML format.
	 */
	public IDataColumn getDataColumn();

	/**
	 * Do any post-processing of a value returned by the query.  The object
	 * passed in may be a null value.
	 * @param rawValue the value returned by the DB query
	 * @return the processed value
	 */
	public Object postProcess(Object rawValue);
	
	/**
	 * Hidden columns still get a select expression and can be ordered on, but are left out of
	 * SELECT and GROUP BY.
	 */
	public boolean isVisible();
	public void setVisible(boolean isVisible);
}
