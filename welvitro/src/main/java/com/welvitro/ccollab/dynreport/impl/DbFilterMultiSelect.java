/*
 * Filters a column by matching it against any of several items picked in a multi-select input. The
 * constructor loads the items into the MultiSelectFilter and names it with the filter's token.
 * getFormInput updates the input's title. getSql and getHumanReadableValue both walk the items
 * currently selected in that same input.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.form.MultiSelectFilter;
import com.welvitro.util.Separator;

import java.util.List;
import java.util.Set;

/**
 * Filter which uses drop down from getting values to query the column against.
 * This filter works with MultiSelect to their items.
 */
public class DbFilterMultiSelect extends AbstractDbFilterSingleColumn
{
	private final MultiSelectFilter multiSelect = new MultiSelectFilter();

	/**
	 * SQL terms are joined with OR, so a row passes when it matches any selected item; the
	 * readable sentence uses AND wording instead.
	 */
	private static final String SQL_DELIMITER = " OR ";
	private static final String HUMAN_READABLE_DELIMITER = " AND ";

	/**
	 * Constructor
	 * @param column the column to filter on
	 * @param items the items to choose from
	 */
	DbFilterMultiSelect( IDbColumn column, List<? extends IDropDownItem> items )
	{
		super( column );
		multiSelect.setName( getToken());
		multiSelect.addItems( items );
	}

	@Override
	public String getHumanReadableValue( Engine engine )
	{
		StringBuilder resultString = new StringBuilder();
		resultString.append( " Contains " );
		// This check comes after the builder is started, but the early return discards the builder
		// and shows a fixed message.
		if( !isFilterSpecified())
			return "Nothing selected!";

		Separator wordDelimiter = new Separator( HUMAN_READABLE_DELIMITER );
		for( IDropDownItem item : multiSelect.getSelectedItems() )
		{
			String displayName = item.getDisplayName();
			resultString.append( wordDelimiter ).append( "\"" ).append( displayName ).append( "\"" );
		}
		return resultString.toString();
	}

	@Override
	public MultiSelectFilter getFormInput( Engine engine )
	{
		String newTitle = DataModelUtils.replaceCustomLabels( getTitle(), engine.getSystemGlobals() );
		multiSelect.setTitle( newTitle );
		return multiSelect;
	}

	@Override
	public boolean isFilterSpecified()
	{
		Set selectedItems = multiSelect.getSelectedItems(); 
		// A null selection is treated the same as an empty one, so neither counts as a specified
		// filter.
		return selectedItems != null &&  selectedItems.size() > 0;
	}

	@Override
	public String getSql( IDatabaseDialect dialect, Engine engine )
	{
		if( !isFilterSpecified() )
			return null;

		final String fieldSql = getFieldSql( dialect, engine );

		StringBuilder sqlContainsMultiSelect = new StringBuilder();
		Separator wordDelimiter = new Separator( SQL_DELIMITER );
		for( IDropDownItem multiSelectItem : multiSelect.getSelectedItems() )
		{
			// The LIKE target is the item's title looked up by its value, not its display name.
			// Each term is wrapped in parentheses so the OR-joined terms stay separate.
			String target = multiSelect.getItemTitle( multiSelectItem.getValue() );
			String sqlContainsString = dialect.getSqlLike( fieldSql, target );
			sqlContainsMultiSelect.append( wordDelimiter )
                    .append( "(" )
                    .append( sqlContainsString )
                    .append( ")" );
		}

		return sqlContainsMultiSelect.toString();
	}
}
