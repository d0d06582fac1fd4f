/*
 * Composite input combining a match-type select named "type" with a text field named "target".
 * FilterType maps each token to its title, to whether an empty target is allowed, and to one
 * drop-down item. The static array reuses those items, so the enum, the array and the select all
 * hold the same instances. getFilterType returns the chosen token, and getFilterTypeFromToken
 * turns it back into a constant.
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
 * This is a class that allows you to specify a string filter such
 * as 'bob' with a filter such as "does contain".
 */
public class InputStringFilter extends AbstractInputMulti
{

	public static final String FILTER_TYPE_TOKEN = "type";

	public static final String FILTER_TARGET_TOKEN = "target";
	
	private final InputSelect type = new InputSelect();

	private final InputText target;

	public static enum FilterType
	{
		/**
		 * Of the four constants, only EQUALS allows an empty target.
		 */
		CONTAINS("contains", "Contains", false),
		NOT_CONTAINS("not-contains", "Does not contain", false),
		EQUALS("equals", "Equal to", true),
		NOT_EQUALS("not-equals", "Not equal to", false);

		private final String token;
		private final String title;
		private final boolean emptyTargetAllowed;
		private final IDropDownItem dropDownItem;

		public String getToken()
		{
			return token;
		}

		public String getTitle()
		{
			return title;
		}

		public boolean isEmptyTargetAllowed()
		{
			return emptyTargetAllowed;
		}
		
		public IDropDownItem getDropDownItem()
		{
			return dropDownItem;
		}

		private FilterType(final String token, final String title, final boolean emptyTargetAllowed)
		{
			this.token = token;
			this.title = title;
			this.emptyTargetAllowed = emptyTargetAllowed;
			// The item is built once per constant, and the static array and
			// getFilterTypeDropDownItems share these instances.
			this.dropDownItem = new DropDownItem( token, title );
		}
	}

	public static FilterType getFilterTypeFromToken( final String token )
	{
		// Linear scan over all constants. An unknown or null token returns null.
		for( final FilterType type : FilterType.values() )
			{
				if ( type.getToken().equals( token ) )
					{
						return type;
					}
			}
		return null;
	}

	private static final IDropDownItem[] FILTER_TYPE_DROP_DOWN_ITEMS;

	static
	{
		final FilterType[] values = FilterType.values();
		FILTER_TYPE_DROP_DOWN_ITEMS = new IDropDownItem[ values.length];
		for( int k = 0; k < values.length; k++ )
			{
				FILTER_TYPE_DROP_DOWN_ITEMS[k] = values[k].getDropDownItem();
			}
	}

	public static List<IDropDownItem> getFilterTypeDropDownItems()
	{
		// Arrays.asList returns a fixed-size view backed by the shared static array, so set() on
		// it changes the array seen by every instance.
		return Arrays.asList( FILTER_TYPE_DROP_DOWN_ITEMS );
	}

	public InputStringFilter()
	{
		type.setName( FILTER_TYPE_TOKEN );
		type.addItems( FILTER_TYPE_DROP_DOWN_ITEMS );
		type.setHorizontalPadding( false );
		type.setValueRequired( false );
		// No null item is added, so CONTAINS, the first entry, is shown initially.
		type.setDefaultValue( FILTER_TYPE_DROP_DOWN_ITEMS[0] );
		
		target = new InputText();
		target.setName( FILTER_TARGET_TOKEN );
		target.setMaxLength( 255 );
		target.setWidth( 25 );	
		// The target defaults to the empty string, and the field trims its input on validation by
		// default.
		target.setDefaultValue( "" );	
	}

	public String getFilterType()
	{
		return type.getValue();
	}

	public String getFilterTarget()
	{
		return target.getValue();
	}

	@Override
	protected List<IFormInput> getSubInputs()
	{
		return Arrays.asList( type, target );
	}

	@Override
	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		type.printFormElement( container, out );
		out.print( "&nbsp;" );
		target.printFormElement( container, out );
	}
}
