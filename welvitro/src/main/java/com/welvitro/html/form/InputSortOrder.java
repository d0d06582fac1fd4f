/*
 * Composite input pairing two selects: a sort direction named "order" and a sort column named
 * "col". Both include a null item and have valueRequired cleared, so leaving either unchosen
 * passes validation. The getters read the submitted values, but the setters only change defaults.
 * getSubInputs hands both selects to AbstractInputMulti, and printFormElement renders them side by
 * side.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * This is a class that allows you to select either the name column and whether
 * we sort it ascending or descending
 */
public class InputSortOrder extends AbstractInputMulti
{

	public static final String SORT_TYPE_ASC_VALUE = "asc";

	public static final String SORT_TYPE_ASC_TITLE = "Ascending";

	public static final String SORT_TYPE_DESC_VALUE = "desc";

	public static final String SORT_TYPE_DESC_TITLE = "Descending";

	// ascending descending
	private final InputSelect type = new InputSelect(); // holds "asc" or "desc"

	// column criteria
	private final InputSelect columns;

	public InputSortOrder(IDropDownItem[] sortableItems)
	{
		type.setName( "order" );
		type.setIncludeNullItem( true );
		// SORT_TYPES is static and initialised when the class loads, so it is filled before any
		// constructor reads it.
		type.addItems( SORT_TYPES );
		type.setHorizontalPadding( false );
		type.setValueRequired( false );
		// The first sort type, ascending, is the initial default direction.
		type.setDefaultValue( SORT_TYPES[0] );

		columns = new InputSelect();
		columns.setName( "col" );
		columns.setIncludeNullItem( true );

		columns.addItems( sortableItems );
		columns.setHorizontalPadding( false );
		columns.setValueRequired( false );
	}

	/** Returns either SORT_TYPE_ASC_VALUE or SORT_TYPE_DESC_VALUE */
	public String getSortType()
	{
		return type.getValue();
	}

	public void setSortType( String direction )
	{
		// This sets only the default. getSortType still returns the submitted value, so a posted
		// direction takes precedence when the form is rendered.
		type.setDefaultValue( direction );
	}

	public String getSortItem()
	{
		return columns.getValue();
	}

	public void setSortItem( String item )
	{
		// Like setSortType, this changes the default column only. getSortItem still reports the
		// submitted key.
		columns.setDefaultValue( item );
	}

	@Override
	protected List<IFormInput> getSubInputs()
	{
		return Arrays.asList( type, columns );
	}

	@Override
	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		type.printFormElement( container, out );
		out.print( " " );
		columns.printFormElement( container, out );
	}

	private static final IDropDownItem[] SORT_TYPES = { new DropDownItem( SORT_TYPE_ASC_VALUE, SORT_TYPE_ASC_TITLE ), new DropDownItem( SORT_TYPE_DESC_VALUE, SORT_TYPE_DESC_TITLE ) };

}
