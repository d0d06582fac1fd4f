package com.welvitro.ccollab.dynreport;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.form.IFormInput;

public interface IDbFilter
{
	/**
	 * A group of "Files" moves the filter's SQL into HAVING. getSql output is wrapped in
	 * parentheses and joined by AND.
	 */
	public String getGroup();
	public String getToken();
   public String getTitle();
   public String getHumanReadableValue(Engine engine);

	public IDbColumn[] getReferencedColumns();
	
	/**
	 * Get the filter's control for entering user information.
	 */
	public IFormInput getFormInput(final Engine engine);
	
	/**
	 * Is a filter specified?
	 * @return	<code>true</code> if the user has actually set up a useful filter
	 */
	public boolean isFilterSpecified();
	
	/**
	 * Renders a filter as SQL.
	 * 
	 * @param dialect
	 * @param engine
	 */
	public String getSql(IDatabaseDialect dialect, final Engine engine);
}
